/*
 * Turns the scanner route into ScannerScreen, giving it the view model and four click handlers
 * that each launch a different modal activity through the context passed at construction. The
 * lambdas are recreated on every recomposition of this call.
 */
package com.example.ibeaconsample.presentation.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ibeaconsample.presentation.ui.activity.BeaconDiscoveryModal
import com.example.ibeaconsample.presentation.ui.activity.EventLogModal
import com.example.ibeaconsample.presentation.ui.activity.RegisteredBeaconsModal
import com.example.ibeaconsample.presentation.ui.activity.UUIDManagerModal
import com.example.ibeaconsample.presentation.ui.screen.ScannerScreen
import com.example.ibeaconsample.presentation.viewmodel.ScannerViewModel

/**
 * The context should be an Activity: the intents built below set no FLAG_ACTIVITY_NEW_TASK, which
 * Android requires when starting an activity from a non-Activity context.
 */
internal class ScannerDestination(
    private val scannerViewModel: ScannerViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each click opens the matching modal activity
        val onBeaconDiscoveryClick: () -> Unit = {
            context.startActivity(Intent(context, BeaconDiscoveryModal::class.java))
        }
        val onUUIDManagerClick: () -> Unit = {
            context.startActivity(Intent(context, UUIDManagerModal::class.java))
        }
        val onEventLogClick: () -> Unit = {
            context.startActivity(Intent(context, EventLogModal::class.java))
        }
        val onRegisteredBeaconsClick: () -> Unit = {
            context.startActivity(Intent(context, RegisteredBeaconsModal::class.java))
        }
        // All four handlers share the type () -> Unit and are passed by position, so reordering
        // them still compiles but wires buttons to the wrong modal.
        ScannerScreen(
            scannerViewModel,
            onBeaconDiscoveryClick,
            onUUIDManagerClick,
            onEventLogClick,
            onRegisteredBeaconsClick
        )
    }
}
