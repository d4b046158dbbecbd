package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.theme.Spacing

// Notice about UUID configuration shown at the top of the UUID list
@Composable
fun AppAlertStaticBox(
    text: String
) {
    ShadcnAlert(
        text,
        title = "UUID Configuration",
        variant = AlertVariant.Default
    )
    Spacer(Modifier.height(Spacing.spacing4))
}
