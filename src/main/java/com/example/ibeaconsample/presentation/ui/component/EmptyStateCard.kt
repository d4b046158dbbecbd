/*
 * Wraps the layout-level EmptyState with a star icon and the given title and message. It adds
 * spacing4 below so the next list item stays apart. The modifier applies to the wrapping Column,
 * not to EmptyState itself.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.layout.EmptyState
import com.example.ibeaconsample.presentation.ui.theme.Spacing

// Empty state shown when no UUIDs are configured
@Composable
fun EmptyStateCard(
    title: String,
    message: String,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        EmptyState(Icons.Default.Star, title, message)
        Spacer(Modifier.height(Spacing.spacing4))
    }
}
