package com.example.ibeaconsample.presentation.ui.component

/**
 * Badge component variants shadcn-style
 */
enum class BadgeVariant {
    Default,
    Secondary,
    Success,
    Warning,
    Destructive,
    Outline
}
