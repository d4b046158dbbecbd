package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme

/**
 * Activity that shows the beacon discovery screen and stops scanning when destroyed.
 */
class BeaconDiscoveryModal : ComponentActivity() {

    private val viewModel by lazy { AppModule.provideBeaconDiscoveryViewModel(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IBeaconTheme {
                BeaconDiscoveryScreen(
                    viewModel = viewModel,
                    onDismiss = { finish() },
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.stopScanning()
    }
}
