package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel

/**
 * Modal activity for displaying registered beacons.
 * Fully Compose-native implementation with no XML dependencies.
 */
class RegisteredBeaconsModal : ComponentActivity() {
    
    private val viewModel: RegisteredBeaconsViewModel by lazy {
        AppModule.provideRegisteredBeaconsViewModel(applicationContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            IBeaconTheme {
                val vm = viewModel
                RegisteredBeaconsScreen(viewModel = vm, onClose = { finish() })
            }
        }
    }
}
