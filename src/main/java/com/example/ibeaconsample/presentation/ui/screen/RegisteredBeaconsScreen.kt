/*
 * Shows the beacons held in the view model's `rangedBeacons` state inside the shared page layout.
 * The collected list drives both the subtitle count and the lazy column content. That content is
 * either a single empty-state item, or an alert header followed by one detail row per beacon. In
 * dev mode each row gets a callback that unregisters that beacon through the view model.
 */
package com.example.ibeaconsample.presentation.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.presentation.ui.component.AlertVariant
import com.example.ibeaconsample.presentation.ui.component.RegisteredBeaconDetailRow
import com.example.ibeaconsample.presentation.ui.component.ShadcnAlert
import com.example.ibeaconsample.presentation.ui.layout.AppPageLayout
import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel

@Composable
fun RegisteredBeaconsScreen(viewModel: RegisteredBeaconsViewModel) {
    // The State holder, not its list, is used as a remember key below, so the content lambda reads
    // the current `.value` each time it runs.
    val registeredBeacons = viewModel.rangedBeacons.collectAsState()
    val devMode = BeaconConfiguration.isDevMode()
    // For example, three beacons give "3 beacons monitored", and an empty list gives "No beacons
    // registered".
    val subtitle = if (registeredBeacons.value.isNotEmpty()) {
        "${registeredBeacons.value.size} beacons monitored"
    } else {
        "No beacons registered"
    }
    
    AppPageLayout(
        title = "Registered Beacons",
        subtitle = subtitle,
        lazyColumnContent = remember<LazyListScope.() -> Unit>(registeredBeacons, devMode, viewModel) {
            {
                // Empty and non-empty cases are exclusive, so the alert header never appears above
                // the empty state.
                if (registeredBeacons.value.isEmpty()) {
                    item {
                        RegisteredBeaconsEmpty()
                    }
                } else {
                    item {
                        RegisteredBeaconsSection()
                    }
                    // Each beacon becomes its own lazy item without a key, so items are identified
                    // by position.
                    registeredBeacons.value.forEachIndexed { index, beacon ->
                        item {
                            RegisteredBeaconDetailRow(
                                beacon = beacon,
                                // Removal is only offered in dev mode; beacons are keyed as uuid-major-minor
                                onUnregisterClick = if (devMode) remember(viewModel, beacon) {
                                    { viewModel.unregisterBeacon("${beacon.uuid}-${beacon.major}-${beacon.minor}") }
                                } else null,
                                isDevMode = devMode
                            )
                            // Spacers go only between rows: with three beacons, indices 0 and 1
                            // get one and index 2 does not.
                            if (index < registeredBeacons.value.size - 1) {
                                Spacer(modifier = Modifier.height(Spacing.spacing3))
                            }
                        }
                    }
                }
            }
        }
    )
}

// Empty state shown when no beacon is registered
@Composable
private fun RegisteredBeaconsEmpty() {
    EmptyState(Icons.Default.Notifications, "No registered beacons", "Register beacons from the scanner\nto monitor their presence")
}

// Notice above the registered beacon list
@Composable
private fun RegisteredBeaconsSection() {
    ShadcnAlert(
        "These beacons are being monitored even when the app is closed.",
        title = "Background Monitoring",
        variant = AlertVariant.Default
    )
    // Separates the alert from the first beacon row, which adds no top spacing of its own.
    Spacer(Modifier.height(Spacing.spacing4))
}
