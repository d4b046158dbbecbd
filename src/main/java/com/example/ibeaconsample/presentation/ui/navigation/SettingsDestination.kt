/*
 * Binds the settings route to SettingsScreen, passing the view model, a loading state, an updating
 * flag and a refresh callback, all fixed at construction.
 */
package com.example.ibeaconsample.presentation.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.ui.screen.SettingsScreen
import com.example.ibeaconsample.presentation.viewmodel.SettingsViewModel

/**
 * The state and flag are plain constructor values, so the screen sees new ones only when the
 * caller builds a new instance.
 */
internal class SettingsDestination(
    private val settingsViewModel: SettingsViewModel,
    private val beaconLoadingState: BeaconLoadingState,
    private val isUpdating: Boolean,
    private val onRefreshBeaconsClick: () -> Unit
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SettingsScreen(settingsViewModel,
            beaconLoadingState,
            isUpdating,
            onRefreshBeaconsClick)
    }
}
