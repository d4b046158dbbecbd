package com.example.ibeaconsample.presentation.ui.component

/**
 * Alert component variants shadcn-style
 */
enum class AlertVariant {
    Default,
    Success,
    Warning,
    Destructive
}
