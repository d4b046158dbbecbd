/*
 * Immutable entry pairing a route string with the icon and label shown for it.
 */
package com.example.ibeaconsample.presentation.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
