/*
 * Draws a full-width horizontal line with the theme's thin border thickness and border color, the
 * same stroke used by cards and outlined buttons.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.border

/**
 * shadcn/ui Separator component
 * Thin horizontal line
 */
@Composable
fun ShadcnSeparator() {
    HorizontalDivider(
        thickness = Spacing.borderThin,
        color = border
    )
}
