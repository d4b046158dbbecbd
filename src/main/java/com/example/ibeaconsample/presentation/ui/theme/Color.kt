package com.example.ibeaconsample.presentation.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme Color Definitions
 *
 * This file defines semantic colors for the application.
 */

// Primary Colors
val Primary = Color(0xFF3B82F6) // blue
val PrimaryForeground = Color(0xFFFFFFFF) // white text on blue background
val Accent = Color(0xFF8B5CF6) // violet
val AccentForeground = Color(0xFFFFFFFF) // white text on accent

// Background & Foreground Colors
val Background = Color(0xFFFFFFFF) // white
val BackgroundSecondary = Color(0xFFF8FAFC) // very light gray

val Foreground = Color(0xFF334155) // dark text
val ForegroundStrong = Color(0xFF0F172A) // very dark text

// Card & Surface Colors
val CardBackground = Color(0xFFFFFFFF) // white
val CardForeground = Color(0xFF334155)

// Muted Colors (for secondary content)
val Muted = Color(0xFFF1F5F9) // very light gray
val MutedForeground = Color(0xFF64748B) // gray text

// Border Colors
val Border = Color(0xFFE2E8F0) // light border
val BorderStrong = Color(0xFFCBD5E1) // stronger border

// Semantic Status Colors
// Success
val Success = Color(0xFF10B981) // green
val SuccessForeground = Color(0xFFFFFFFF)
val SuccessMuted = Color(0xFFD1FAE5)

// Warning
val Warning = Color(0xFFF59E0B) // amber/orange
val WarningForeground = Color(0xFFFFFFFF)
val WarningMuted = Color(0xFFFEF3C7)

// Destructive (Error)
val Destructive = Color(0xFFEF4444) // red
val DestructiveForeground = Color(0xFFFFFFFF)
val DestructiveMuted = Color(0xFFFEE2E2)

// Info
val Info = Color(0xFF3B82F6) // blue (same as Primary)
val InfoForeground = Color(0xFFFFFFFF)
val InfoMuted = Color(0xFFDBEAFE)

// Proximity Colors (for beacon distance indicators)
val ProximityImmediate = Color(0xFF10B981) // Green
val ProximityNear = Color(0xFFF59E0B) // Amber/Orange
val ProximityFar = Color(0xFFEF4444) // Red
val ProximityUnknown = Color(0xFF94A3B8) // Gray

// Signal Strength Colors
val SignalExcellent = Color(0xFF10B981) // Green
val SignalGood = Color(0xFF84CC16) // Light Green
val SignalFair = Color(0xFFF59E0B) // Amber
val SignalPoor = Color(0xFFEF4444) // Red

// Secondary Colors (for secondary actions)
val Secondary = Color(0xFFF1F5F9) // very light gray (same as Muted)
val SecondaryForeground = Color(0xFF0F172A) // very dark text (same as ForegroundStrong)
