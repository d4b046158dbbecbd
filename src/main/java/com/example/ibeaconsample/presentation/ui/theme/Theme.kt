/*
 * Maps the app's colours onto a Material 3 light colour scheme and hands it to MaterialTheme, so
 * Material components pick these colours by role.
 */
package com.example.ibeaconsample.presentation.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Theme Definition
 *
 * Material color scheme built from the semantic colors in Color.kt.
 */
private val IBeaconColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = PrimaryForeground,
    secondary = Secondary,
    onSecondary = SecondaryForeground,
    tertiary = Accent,
    onTertiary = AccentForeground,
    background = Background,
    onBackground = ForegroundStrong,
    surface = CardBackground,
    onSurface = CardForeground,
    surfaceVariant = Muted,
    onSurfaceVariant = MutedForeground,
    outline = Border,
    outlineVariant = BorderStrong,
    error = Destructive,
    onError = DestructiveForeground,
    errorContainer = DestructiveMuted,
)

/**
 * Only colours are passed; typography and shapes keep the Material defaults, and this one light
 * scheme is used whatever the system setting.
 */
@Composable
fun IBeaconTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = IBeaconColorScheme,
        content = content
    )
}
