/*
 * Wraps the registered-beacons screen as a navigation destination; invoking an instance renders
 * RegisteredBeaconsScreen with the view model given at construction.
 */
package com.example.ibeaconsample.presentation.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ibeaconsample.presentation.ui.screen.RegisteredBeaconsScreen
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel

internal class RegisteredBeaconsDestination(
    private val registeredBeaconsViewModel: RegisteredBeaconsViewModel
) {
    /**
     * As an operator, an instance can be called like a function; the screen receives only the
     * stored view model.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        RegisteredBeaconsScreen(
            registeredBeaconsViewModel
        )
    }
}
