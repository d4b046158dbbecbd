package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.component.AlertVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnAlert
import com.example.ibeaconsample.presentation.ui.theme.Spacing

// Notice about UUID configuration shown at the top of the UUID list
internal object ComposableSingletonsUUIDManagerModalKtClosure : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ShadcnAlert(
            "Add UUIDs to scan for specific iBeacon regions. At least one UUID is required for scanning.",
            title = "UUID Configuration",
            variant = AlertVariant.Default
        )
        Spacer(Modifier.height(Spacing.spacing4))
    }
}
