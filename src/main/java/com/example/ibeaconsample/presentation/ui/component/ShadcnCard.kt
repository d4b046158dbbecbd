/*
 * Provides a bordered, rounded card surface that fills the available width and insets its content,
 * plus a title text in the card heading style.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.theme.CardBackground
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.border
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading4

/**
 * shadcn/ui Card component
 * Bordered, rounded container that stacks its content vertically
 *
 * @param modifier Modifier to customize the card
 * @param content Card content (Column scope)
 */
@Composable
fun ShadcnCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans the width it is
    // given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Spacing.radiusLarge),
        color = CardBackground,
        border = BorderStroke(Spacing.borderThin, border)
    ) {
        // The padding is inside the Surface, so the border runs along the outer edge and the
        // content is inset by spacing4. The content runs in ColumnScope, so callers can use weight
        // and alignment modifiers.
        Column(
            modifier = Modifier.padding(Spacing.spacing4),
            content = content
        )
    }
}

/**
 * shadcn/ui Card header (title)
 */
@Composable
fun ShadcnCardHeader(
    title: String
) {
    // This only styles the title. Callers add their own Spacer below it.
    Text(
        text = title,
        style = heading4,
        color = foregroundStrong
    )
}
