package com.example.ibeaconsample.presentation.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme

class UUIDManagerModal : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            IBeaconTheme {
                UUIDManagerScreen(
                    onClose = { finish() }
                )
            }
        }
    }
}
