package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.component.AlertVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnAlert
import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.Spacing

// List items of the registered beacons modal: empty state and monitoring notice
internal object `ComposableSingletons$RegisteredBeaconsModalKt` {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Default.Notifications, "No registered beacons", "Register beacons from the scanner\nto monitor their presence")
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        ShadcnAlert(
            "These beacons are being monitored even when the app is closed.",
            title = "Background Monitoring",
            variant = AlertVariant.Default
        )
        Spacer(Modifier.height(Spacing.spacing4))
    }
}
