/*
 * Builds the scanner home screen from the state flows of ScannerViewModel: registered, nearby and
 * closest beacons, scanning status and event count. Each flow is collected as Compose state, so
 * any new emission recomposes the screen and refreshes the stat cards and the closest-beacon card.
 * The content is a list of lazy items inside AppPageLayout. Scan control and the navigation
 * buttons are added only when BeaconConfiguration reports dev mode. Starting a scan is delegated
 * to the caller through onNavigateToBeaconDiscovery, while stopping calls the view model directly.
 */
package com.example.ibeaconsample.presentation.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.presentation.ui.component.ButtonVariant
import com.example.ibeaconsample.presentation.ui.component.ClosestBeaconCard
import com.example.ibeaconsample.presentation.ui.component.ShadcnButton
import com.example.ibeaconsample.presentation.ui.layout.AppPageLayout
import com.example.ibeaconsample.presentation.ui.layout.CardGrid
import com.example.ibeaconsample.presentation.ui.layout.StatData
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.accent
import com.example.ibeaconsample.presentation.ui.theme.info
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.success
import com.example.ibeaconsample.presentation.ui.theme.warning
import com.example.ibeaconsample.presentation.viewmodel.ScannerViewModel

/**
 * スキャナー画面
 * 統計カード、最寄りビーコンカードを表示
 */
@Composable
fun ScannerScreen(
    viewModel: ScannerViewModel,
    onNavigateToBeaconDiscovery: () -> Unit = {},
    onNavigateToUuidManager: () -> Unit = {},
    onNavigateToEventLog: () -> Unit = {},
    onNavigateToRegisteredBeacons: () -> Unit = {}
) {
    // ViewModelからデータを取得
    val registeredBeacons by viewModel.registeredBeacons.collectAsState()
    // Each collectAsState call subscribes to one flow. Reading the delegated value inside the lazy
    // items ties those items to recomposition on each emission.
    val nearbyBeacons by viewModel.nearbyBeacons.collectAsState()
    val closestBeacon by viewModel.closestBeacon.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val eventCount by viewModel.eventCount.collectAsState()
    val isDevMode = BeaconConfiguration.isDevMode()
    val uuidsCount = 1
    
    // ヘッダーカラム（AppPageLayout使用）
    AppPageLayout(
        title = "iBeacon Scanner",
        subtitle = "Detect and monitor nearby beacons"
    ) {
        // 統計カード
        item {
            // There are four StatData entries, each with a label, a count shown as text, an icon
            // and a color. The counts are converted with toString, so an empty registered list
            // shows "0".
            CardGrid(
                items = listOf(
                    StatData(
                        "Registered",
                        registeredBeacons.size.toString(),
                        Icons.Default.Notifications,
                        info
                    ),
                    StatData(
                        "Nearby",
                        nearbyBeacons.size.toString(),
                        Icons.Default.LocationOn,
                        if (nearbyBeacons.isNotEmpty()) success else mutedForeground
                    ),
                    StatData(
                        "UUIDs",
                        uuidsCount.toString(),
                        Icons.Default.Star,
                        accent
                    ),
                    StatData(
                        "Events",
                        eventCount.toString(),
                        Icons.Default.List,
                        warning
                    )
                )
            )
            
            // The spacer sits inside the same item as the grid, so the gap scrolls together with
            // the cards rather than being a separate list entry.
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }
        
        // 最寄りのビーコンカード
        item {
            // The latest closestBeacon value is passed as is. How an absent beacon is shown is
            // left to ClosestBeaconCard.
            ClosestBeaconCard(
                closestBeacon = closestBeacon
            )
            
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }
        
        // This branch runs while the lazy list content is built, so in non-dev mode the scan and
        // navigation items are never added, not just hidden.
        if (isDevMode) {
            
            // スキャン開始ボタン（開発モードのみ）
            item {
                // All three button properties follow isScanning. For example, while scanning the
                // button reads "Stop Scanning" with the Destructive variant and the Close icon.
                val buttonText = if (isScanning) "Stop Scanning" else "Start Scanning"
                val buttonVariant = if (isScanning) ButtonVariant.Destructive else ButtonVariant.Default
                val buttonIcon = if (isScanning) Icons.Default.Close else Icons.Default.PlayArrow
                
                ShadcnButton(
                    text = buttonText,
                    onClick = {
                        if (isScanning) {
                            // Stopping goes straight to the view model. Starting never calls the
                            // view model here; it only navigates.
                            viewModel.stopScanning()
                        } else {
                            // スキャン開始前にビーコン探索画面へ遷移
                            onNavigateToBeaconDiscovery()
                        }
                    },
                    variant = buttonVariant,
                    icon = buttonIcon,
                    fullWidth = true
                )
                
                Spacer(modifier = Modifier.height(Spacing.spacing4))
            }
            
            item {
                // The State object itself is passed, not its unwrapped value. The returned value
                // is then invoked with this item scope as its argument.
                RegisteredAndEventLogButtonsItem(onNavigateToRegisteredBeacons, onNavigateToEventLog, viewModel.registeredBeacons.collectAsState())(this)
            }
            
            // UUID管理画面への遷移ボタン（開発モードのみ）
            item {
                ShadcnButton(
                    text = "UUID Manager",
                    onClick = onNavigateToUuidManager,
                    variant = ButtonVariant.Outline,
                    icon = Icons.Default.Star,
                    fullWidth = true
                )
            }
            
            // The two trailing spacers are separate items, giving two spacing4 gaps below the UUID
            // Manager button.
            item {
                Spacer(modifier = Modifier.height(Spacing.spacing4))
            }
            
            item {
                Spacer(modifier = Modifier.height(Spacing.spacing4))
            }
        } else {
            // In non-dev mode a single spacer item keeps some bottom spacing after the
            // closest-beacon card.
            item {
                Spacer(modifier = Modifier.height(Spacing.spacing4))
            }
        }
    }
}
