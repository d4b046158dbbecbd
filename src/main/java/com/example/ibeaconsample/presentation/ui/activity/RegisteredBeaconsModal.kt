/*
 * Shows the beacons from the view model's rangedBeacons flow in a modal layout. The activity
 * builds its view model through AppModule on first access, sets its content under IBeaconTheme and
 * uses finish as the close action. The screen collects the flow as state, so each emission
 * recomposes the header count and the item list. In dev mode, each row also gets an unregister
 * action that calls back into the view model.
 */
package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.presentation.ui.component.AlertVariant
import com.example.ibeaconsample.presentation.ui.component.RegisteredBeaconDetailRow
import com.example.ibeaconsample.presentation.ui.component.ShadcnAlert as Alert
import com.example.ibeaconsample.presentation.ui.layout.AppModalLayout
import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel

/**
 * Modal activity for displaying registered beacons.
 * Fully Compose-native implementation with no XML dependencies.
 */
class RegisteredBeaconsModal : ComponentActivity() {
    
    /**
     * Built on first access, which happens inside setContent during onCreate, from the application
     * context rather than the activity.
     */
    private val viewModel: RegisteredBeaconsViewModel by lazy {
        AppModule.provideRegisteredBeaconsViewModel(applicationContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            IBeaconTheme {
                RegisteredBeaconsScreen(viewModel = viewModel, onClose = { finish() })
            }
        }
    }
}

/**
 * Emits keyed lazy-list items into AppModalLayout's content block, so rows keep their identity
 * when beacons are added or removed.
 */
@Composable
internal fun RegisteredBeaconsScreen(viewModel: RegisteredBeaconsViewModel, onClose: () -> Unit) {
    val rangedBeaconsState = viewModel.rangedBeacons.collectAsState()
    val devMode = BeaconConfiguration.isDevMode()

    // With 2 beacons the subtitle reads "2 beacons monitored"; an empty list gives the no-beacons
    // text.
    val headerSubtitle = if (rangedBeaconsState.value.isNotEmpty()) {
        "${rangedBeaconsState.value.size} beacons monitored"
    } else {
        "No beacons registered"
    }

    AppModalLayout(
        title = "Registered Beacons",
        subtitle = headerSubtitle,
        onClose = onClose,
    ) {
        if (rangedBeaconsState.value.isEmpty()) {
            item(key = "empty_state") {
                EmptyState(
                    icon = Icons.Default.LocationOn,
                    title = "No beacons registered",
                    description = "Add beacons to start monitoring",
                )
            }
        } else {
            item(key = "info_alert") {
                Alert(
                    message = "Monitoring registered beacons. Events fire only on ENTER/EXIT.",
                    variant = AlertVariant.Warning,
                )
            }

            // Keys are built from beacon.identifier, which must be unique across the list because
            // lazy-list item keys may not repeat.
            rangedBeaconsState.value.forEachIndexed { index, beacon ->
                item(key = "beacon_${beacon.identifier}") {
                    RegisteredBeaconDetailRow(
                        beacon = beacon,
                        // Deleting is only offered in dev mode
                        onUnregisterClick = if (devMode) {
                            {
                                // The id for unregisterBeacon joins uuid, major and minor with
                                // hyphens instead of using identifier: uuid U, major 1, minor 2
                                // gives "U-1-2".
                                val beaconId = "${beacon.uuid}-${beacon.major}-${beacon.minor}"
                                viewModel.unregisterBeacon(beaconId)
                            }
                        } else {
                            null
                        },
                        isDevMode = devMode,
                    )

                    // With one beacon no spacer is drawn, and in longer lists only the last beacon
                    // has no spacer below it.
                    if (index < rangedBeaconsState.value.size - 1) {
                        Spacer(modifier = Modifier.height(Spacing.spacing3))
                    }
                }
            }
        }
    }
}
