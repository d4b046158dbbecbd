package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading4

// List items of the beacon discovery modal: header and empty state
internal object `ComposableSingletons$BeaconDiscoveryModalKt` {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        val style = heading4
        Text("Discovered Beacons", color = foregroundStrong, style = style)
        Spacer(Modifier.height(Spacing.spacing3))
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Default.Notifications, "No beacons found", "Make sure beacons are nearby\nand UUIDs are configured")
    }
}
