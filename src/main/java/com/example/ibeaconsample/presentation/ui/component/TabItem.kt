/*
 * Bundles a tab's title, icon and integer count as one immutable value.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(
    val title: String,
    val icon: ImageVector,
    val count: Int
)
