/*
 * Two badge sizes, passed as the size argument where badges are drawn.
 */
package com.example.ibeaconsample.presentation.ui.component

enum class BadgeSize {
    Small,
    Medium
}
