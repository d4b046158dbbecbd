/*
 * Shows a modal screen that scans for nearby beacons and lists what it finds. The activity builds
 * a view model through AppModule, hands it to BeaconDiscoveryScreen, and stops scanning when it is
 * destroyed. The screen collects the view model's sorted beacons, registered beacons, progress,
 * time remaining and completion flows as Compose state. It starts one scan after a short delay and
 * derives the subtitle and the list items from that state.
 */
package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.ui.layout.AppModalLayout
import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme
import com.example.ibeaconsample.presentation.ui.theme.labelMedium
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.viewmodel.BeaconDiscoveryViewModel
import kotlinx.coroutines.delay

/**
 * Activity that shows the beacon discovery screen and stops scanning when destroyed.
 */
class BeaconDiscoveryModal : ComponentActivity() {

    /**
     * The view model is created on first access, inside setContent, and the same instance is later
     * stopped in onDestroy.
     */
    private val viewModel by lazy { AppModule.provideBeaconDiscoveryViewModel(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IBeaconTheme {
                BeaconDiscoveryScreen(
                    model = viewModel,
                    onClose = { finish() },
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the modal calls finish(), which ends up here, so scanning does not outlive the
        // screen.
        viewModel.stopScanning()
    }
}

/**
 * Modal形式でのスキャン結果表示
 */
@Composable
fun BeaconDiscoveryScreen(
    model: BeaconDiscoveryViewModel,
    onClose: () -> Unit
) {
    val sortedBeaconsState = model.sortedBeacons.collectAsState()
    // The delegate gives the current list for this composition, while the State holder itself is
    // passed on to each beacon row.
    val sortedBeacons by sortedBeaconsState
    val registeredBeaconsState = model.registeredBeacons.collectAsState()
    val scanProgressState = model.progress.collectAsState()
    val timeRemainingState = model.timeRemaining.collectAsState()
    val scanCompleteState = model.scanComplete.collectAsState()
    val scanComplete by scanCompleteState
    
    // Auto-start scanning
    LaunchedEffect(Unit) {
        // The keyed-on-Unit effect runs once while the screen stays composed. If the screen leaves
        // composition within the 300 ms, the coroutine is cancelled and startScanning is never
        // called.
        delay(300)
        model.startScanning()
    }
    
    // Title/Subtitle定義
    val title = "Discover Beacons"
    // With the scan complete, one beacon gives "Found 1 beacon" and three give "Found 3 beacons".
    // While scanning, the count is ignored.
    val subtitle = if (scanComplete) {
        if (sortedBeacons.isNotEmpty()) {
            "Found ${sortedBeacons.size} beacon${if (sortedBeacons.size > 1) "s" else ""}"
        } else {
            "No beacons found"
        }
    } else {
        "Scanning for nearby beacons..."
    }
    
    AppModalLayout(
        title = title,
        subtitle = subtitle,
        onClose = onClose
    ) {
        // Scan status section
        item(key = "scan_status") {
            // ScanStatusItem returns a function on the list item scope, which is invoked here with
            // this.
            ScanStatusItem(
                scanCompleteState,
                timeRemainingState,
                scanProgressState
            )(this)
        }
        
        // Beacons list
        if (sortedBeacons.isNotEmpty() || scanComplete) {
            // Section header
            item(key = "section_header") {
                Text(
                    text = "Detected Beacons",
                    style = labelMedium,
                    color = mutedForeground
                )
            }
        }
        
        // The empty state appears only after completion. During a scan with no results, neither
        // the header nor any rows are emitted.
        if (sortedBeacons.isEmpty() && scanComplete) {
            // Empty state
            item(key = "empty_state") {
                EmptyBeaconsState()
            }
        } else {
            // Beacons list items
            sortedBeacons.forEachIndexed { index, beacon ->
                item(key = "beacon_" + beacon.identifier) {
                    // Each row gets its position in the sorted list plus the shared registered and
                    // sorted states.
                    DiscoveredBeaconItem(
                        beacon,
                        model,
                        index,
                        registeredBeaconsState,
                        sortedBeaconsState
                    )(this)
                }
            }
        }
    }
}

/**
 * スキャン完了後にビーコンが見つからなかった場合の表示
 */
@Composable
private fun EmptyBeaconsState() {
    // Shown only when a finished scan found nothing.
    EmptyState(Icons.Default.Notifications, "No beacons found", "Make sure beacons are nearby\nand UUIDs are configured")
}
