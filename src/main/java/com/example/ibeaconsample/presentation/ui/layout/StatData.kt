/*
 * Immutable value holder pairing a label and already-formatted text value with an icon and colour;
 * data class equality compares all four.
 */
package com.example.ibeaconsample.presentation.ui.layout

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class StatData(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val color: Color
)
