package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.Spacing

// Empty state shown when no UUIDs are configured
internal object ComposableSingletonsUUIDManagerModalKtClosure2 : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyState(Icons.Default.Star, "No UUIDs configured", "Add at least one UUID to start\nscanning for beacons")
        Spacer(Modifier.height(Spacing.spacing4))
    }
}
