/*
 * Builds the main screen: a Scaffold whose bottom bar switches between the scanner, registered
 * beacons and settings destinations of a NavHost. The view models and beacon loading values come
 * from the caller and are passed unchanged to the destination objects. Each destination object is
 * constructed, then invoked with the composable's scope and back stack entry.
 */
package com.example.ibeaconsample.presentation.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.viewmodel.BeaconDiscoveryViewModel
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel
import com.example.ibeaconsample.presentation.viewmodel.ScannerViewModel
import com.example.ibeaconsample.presentation.viewmodel.SettingsViewModel

// 하단 탭 (스캐너 / 등록된 비콘 / 설정)
private val bottomNavItems = listOf(
    BottomNavItem(Screen.Scanner.route, Icons.Default.Search, "Scanner"),
    BottomNavItem(Screen.RegisteredBeacons.route, Icons.Default.Notifications, "Registered"),
    BottomNavItem(Screen.Settings.route, Icons.Default.Settings, "Settings")
)

/**
 * 메인 화면의 내비게이션: 하단 탭 바와 세 화면의 NavHost
 */
@Composable
fun AppNavigation(
    scannerViewModel: ScannerViewModel,
    registeredBeaconsViewModel: RegisteredBeaconsViewModel,
    settingsViewModel: SettingsViewModel,
    beaconDiscoveryViewModel: BeaconDiscoveryViewModel,
    beaconLoadingState: BeaconLoadingState,
    shouldShowBeaconLoadingOverlay: Boolean,
    onRefreshBeacons: () -> Unit
) {
    // Remembered so that the same controller, and with it the back stack, survives recomposition.
    val navController = rememberNavController()
    val context = LocalContext.current

    // The bottom bar reads the current back stack entry as state, so the highlighted tab follows
    // every navigation, including back presses.
    Scaffold(
        bottomBar = {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentRoute = navBackStackEntry?.destination?.route
            NavigationBar {
                // Tabs appear in the order of bottomNavItems, and a tab is selected when its route
                // equals the current destination's route.
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.route,
                        onClick = {
                            navController.navigate(item.route) {
                                // Pops everything above the start destination, the scanner, before
                                // navigating. The back stack therefore never grows past the start
                                // destination plus one tab, and back from any tab returns to the
                                // scanner. saveState keeps the state of the popped tabs.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // Reselecting the tab that is already shown does not push a second
                                // copy of it.
                                launchSingleTop = true
                                // Brings back the state saved when this tab was last popped.
                                restoreState = true
                            }
                        },
                        icon = { Icon(imageVector = item.icon, contentDescription = item.label) },
                        label = { Text(item.label) }
                    )
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Scanner.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            composable(Screen.Scanner.route) { entry ->
                ScannerDestination(scannerViewModel, context)(this, entry)
            }
            composable(Screen.RegisteredBeacons.route) { entry ->
                RegisteredBeaconsDestination(registeredBeaconsViewModel)(this, entry)
            }
            // Settings also receives the loading state, the overlay flag as isUpdating, and the
            // refresh callback.
            composable(Screen.Settings.route) { entry ->
                SettingsDestination(
                    settingsViewModel,
                    beaconLoadingState,
                    isUpdating = shouldShowBeaconLoadingOverlay,
                    onRefreshBeaconsClick = onRefreshBeacons
                )(this, entry)
            }
        }
    }
}
