package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.runtime.Composable

import com.example.ibeaconsample.presentation.ui.layout.EmptyState

// Empty states of the event log and network log lists
internal object `ComposableSingletons$EventLogModalKt` {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Default.List, "No events yet", "Beacon events will appear here\nas they occur")
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        EmptyState(Icons.Default.Info, "No network logs", "API requests and responses\nwill appear here")
    }
}
