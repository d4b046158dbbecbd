package com.example.ibeaconsample.presentation.ui.component

/**
 * Button component sizes shadcn-style
 */
enum class ButtonSize {
    Small,
    Medium,
    Large
}
