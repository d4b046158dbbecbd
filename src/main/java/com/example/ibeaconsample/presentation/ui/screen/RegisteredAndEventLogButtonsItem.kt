/*
 * Renders one lazy-list entry: a row of two equal-width navigation buttons followed by a vertical
 * gap. The class holds the two navigation callbacks and an observable State of registered beacons.
 * When invoked during composition, it reads that state into the first button's label.
 */
package com.example.ibeaconsample.presentation.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.ui.component.ButtonSize
import com.example.ibeaconsample.presentation.ui.component.ButtonVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnButton
import com.example.ibeaconsample.presentation.ui.theme.Spacing

/**
 * List item with the "Registered" and "Event Log" navigation buttons, followed by a spacer.
 */
internal class RegisteredAndEventLogButtonsItem(
    private val onNavigateToRegisteredBeacons: () -> Unit,
    private val onNavigateToEventLog: () -> Unit,
    private val registeredBeacons: State<List<RegisteredBeacon>>
) {
    /**
     * As an operator invoke, an instance is called like a function with the item scope, and each
     * call emits the row and then the spacer.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // spacedBy(Spacing.spacing3) leaves 12dp between the two buttons.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.spacing3),
            verticalAlignment = Alignment.Top
        ) {
            // Reading registeredBeacons.value during composition makes this label update when the
            // list changes, so three beacons show "Registered (3)" and an empty list shows
            // "Registered (0)".
            ShadcnButton(
                text = "Registered (${registeredBeacons.value.size})",
                onClick = onNavigateToRegisteredBeacons,
                modifier = Modifier.weight(1f),
                variant = ButtonVariant.Warning,
                size = ButtonSize.Medium,
                icon = Icons.Default.Notifications,
                fullWidth = false
            )
            // Both buttons use weight(1f), so they split the row's width equally after the 12dp
            // gap.
            ShadcnButton(
                text = "Event Log",
                onClick = onNavigateToEventLog,
                modifier = Modifier.weight(1f),
                variant = ButtonVariant.Outline,
                size = ButtonSize.Medium,
                icon = Icons.Default.List,
                fullWidth = false
            )
        }
        // Adds 16dp below the row, keeping it apart from whatever is emitted next.
        Spacer(modifier = Modifier.height(Spacing.spacing4))
    }
}
