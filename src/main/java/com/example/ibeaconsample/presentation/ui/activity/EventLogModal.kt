package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.usecase.ObserveEventsUseCase
import com.example.ibeaconsample.domain.usecase.ObserveNetworkEventsUseCase
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme

class EventLogModal : ComponentActivity() {
    
    private val observeEventsUseCase: ObserveEventsUseCase by lazy {
        AppModule.provideObserveEventsUseCase(applicationContext)
    }
    private val observeNetworkEventsUseCase: ObserveNetworkEventsUseCase by lazy {
        AppModule.provideObserveNetworkEventsUseCase(applicationContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IBeaconTheme {
                EventLogScreen(
                    observeEvents = observeEventsUseCase,
                    observeNetworkEvents = observeNetworkEventsUseCase,
                    onDismiss = { finish() }
                )
            }
        }
    }
}
