/*
 * Seven visual variants that a button can take, from neutral to status colors.
 */
package com.example.ibeaconsample.presentation.ui.component

/**
 * Button component variants shadcn-style
 */
enum class ButtonVariant {
    Default,
    Secondary,
    Outline,
    Ghost,
    Destructive,
    Success,
    Warning
}
