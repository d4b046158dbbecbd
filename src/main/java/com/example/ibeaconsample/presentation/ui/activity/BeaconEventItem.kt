/*
 * Draws one beacon event inside a lazy list item. It shows the event row, then a Spacing.spacing3
 * spacer unless this event sits at the last position of the shared event list.
 */
package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.presentation.ui.component.EventRow
import com.example.ibeaconsample.presentation.ui.theme.Spacing

/**
 * index must be the event's position in beaconEvents, because the spacer check compares it with
 * the list's current size. With 3 events, indexes 0 and 1 get a spacer and index 2 does not.
 */
internal class BeaconEventItem(
    private val event: BeaconEvent,
    private val index: Int,
    private val beaconEvents: State<List<BeaconEvent>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        EventRow(event = event)
        // Separate items, but not after the last one
        if (index < beaconEvents.value.size - 1) {
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }
    }
}
