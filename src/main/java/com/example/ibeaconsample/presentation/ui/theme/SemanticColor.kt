package com.example.ibeaconsample.presentation.ui.theme

/**
 * Semantic Color Aliases
 *
 * Lowercase names of the colors in Color.kt, as used by the components and screens.
 * (Kept in a separate file: `primary` and `Primary` would both compile to `getPrimary()` in ColorKt.)
 */

val primary = Primary
val accent = Accent
val background = Background
val foreground = Foreground
val foregroundStrong = ForegroundStrong
val muted = Muted
val mutedForeground = MutedForeground
val border = Border
val success = Success
val successMuted = SuccessMuted
val warning = Warning
val warningMuted = WarningMuted
val destructive = Destructive
val destructiveMuted = DestructiveMuted
val info = Info
val infoMuted = InfoMuted
