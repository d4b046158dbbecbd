package com.example.ibeaconsample.presentation.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Theme Spacing System
 *
 * This file defines consistent spacing scale for the application.
 */

object Spacing {
    // Base Scale (multiples of 4dp)
    val spacing0: Dp = 0.dp
    val spacing1: Dp = 4.dp
    val spacing2: Dp = 8.dp
    val spacing3: Dp = 12.dp
    val spacing4: Dp = 16.dp
    val spacing5: Dp = 20.dp
    val spacing6: Dp = 24.dp
    val spacing8: Dp = 32.dp
    val spacing10: Dp = 40.dp
    val spacing12: Dp = 48.dp
    val spacing16: Dp = 64.dp
    val spacing20: Dp = 80.dp

    // Border Radius
    val radiusSmall: Dp = 6.dp
    val radiusMedium: Dp = 8.dp
    val radiusLarge: Dp = 12.dp
    val radiusXLarge: Dp = 16.dp
    val radiusFull: Dp = 9999.dp // Fully rounded

    // Border Width
    val borderThin: Dp = 1.dp
    val borderMedium: Dp = 2.dp
    val borderThick: Dp = 3.dp
}
