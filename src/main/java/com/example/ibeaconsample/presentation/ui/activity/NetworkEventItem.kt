/*
 * Draws one network event inside a lazy list item. It shows the event row, then a Spacing.spacing3
 * spacer unless this event sits at the last position of the shared network event list.
 */
package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.presentation.ui.component.NetworkEventRow
import com.example.ibeaconsample.presentation.ui.theme.Spacing

/**
 * index must match the event's position in networkEvents, because the check reads
 * networkEvents.value when the item composes. With 2 events, only index 0 gets a trailing spacer.
 */
internal class NetworkEventItem(
    private val event: NetworkEvent,
    private val index: Int,
    private val networkEvents: State<List<NetworkEvent>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        NetworkEventRow(event = event)
        // Separate items, but not after the last one
        if (index < networkEvents.value.size - 1) {
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }
    }
}
