/*
 * Declares the app's text styles as top-level TextStyle values that screens pass straight to Text
 * (EmptyState uses heading4 and bodySmall); IBeaconTheme does not put them into MaterialTheme
 * typography.
 */
package com.example.ibeaconsample.presentation.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Theme Typography Definitions
 *
 * This file defines the text styles (shadcn/ui scale) for the application.
 */

// Headings
val heading1 = TextStyle(fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold)
val heading3 = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold)
val heading4 = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)

// Body
val body = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Normal)
/**
 * bodySmall, label and mono all use 14 sp on 20 sp line height; they differ only in weight
 * (Normal, Medium) or font family.
 */
val bodySmall = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal)

// Captions
val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal)
val captionSmall = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Normal)

// Labels
val label = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
/**
 * labelMedium sits between label (14 sp) and labelSmall (12 sp) at 13 sp with an 18 sp line
 * height.
 */
val labelMedium = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
val labelSmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium)

// Monospace (UUIDs, payloads)
val mono = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontFamily = FontFamily.Monospace)
/**
 * The monospace styles set no fontWeight, so the weight falls back to the default.
 */
val monoSmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontFamily = FontFamily.Monospace)
