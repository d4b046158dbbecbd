/*
 * Renders the scan status as a card in a lazy list, handing the completion flag, remaining time
 * and progress states to the card's content, and then adds fixed spacing below it.
 */
package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.component.ShadcnCard
import com.example.ibeaconsample.presentation.ui.theme.Spacing

internal class ScanStatusItem(
    private val scanComplete: State<Boolean>,
    private val timeRemaining: State<Int>,
    private val progress: State<Float>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ShadcnCard {
            // Builds the content object from the three states and invokes it at once, passing the
            // receiver of the card's content lambda.
            ScanStatusCardContent(
                scanComplete,
                timeRemaining,
                progress,
            )(this)
        }
        // The spacer sits outside the card, so it separates the card from the next list item.
        Spacer(modifier = Modifier.height(Spacing.spacing4))
    }
}
