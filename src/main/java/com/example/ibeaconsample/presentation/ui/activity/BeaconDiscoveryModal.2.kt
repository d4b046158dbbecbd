package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.example.ibeaconsample.presentation.ui.layout.AppModalLayout
import com.example.ibeaconsample.presentation.ui.theme.labelMedium
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.viewmodel.BeaconDiscoveryViewModel

import kotlinx.coroutines.delay

/**
 * Modal形式でのスキャン結果表示
 */
@Composable
fun BeaconDiscoveryScreen(
    model: BeaconDiscoveryViewModel,
    onClose: () -> Unit
) {
    val sortedBeaconsState = model.sortedBeacons.collectAsState()
    val sortedBeacons by sortedBeaconsState
    val registeredBeaconsState = model.registeredBeacons.collectAsState()
    val scanProgressState = model.progress.collectAsState()
    val timeRemainingState = model.timeRemaining.collectAsState()
    val scanCompleteState = model.scanComplete.collectAsState()
    val scanComplete by scanCompleteState
    
    // Auto-start scanning
    LaunchedEffect(Unit) {
        delay(300)
        model.startScanning()
    }
    
    // Title/Subtitle定義
    val title = "Discover Beacons"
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
        item(
            key = "scan_status",
            content = BeaconDiscoveryModalBeaconDiscoveryScreenClosure2x1x1(
                scanCompleteState,
                timeRemainingState,
                scanProgressState
            )
        )
        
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
        
        if (sortedBeacons.isEmpty() && scanComplete) {
            // Empty state
            item(key = "empty_state") {
                EmptyBeaconsState()
            }
        } else {
            // Beacons list items
            sortedBeacons.forEachIndexed { index, beacon ->
                item(
                    key = "beacon_" + beacon.identifier,
                    content = BeaconDiscoveryModalBeaconDiscoveryScreenClosure2x1x2x1(
                        beacon,
                        model,
                        index,
                        registeredBeaconsState,
                        sortedBeaconsState
                    )
                )
            }
        }
    }
}
