/*
 * Renders a small rounded status label whose colors come from a variant and whose padding and text
 * style come from a size. The composable first resolves a background and content color pair, then
 * a padding and style triple, and wraps an optional icon plus the text in a Surface. Only the
 * Outline variant draws a border, because its background is transparent.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.border
import com.example.ibeaconsample.presentation.ui.theme.captionSmall
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foreground
import com.example.ibeaconsample.presentation.ui.theme.labelSmall
import com.example.ibeaconsample.presentation.ui.theme.muted
import com.example.ibeaconsample.presentation.ui.theme.primary
import com.example.ibeaconsample.presentation.ui.theme.success
import com.example.ibeaconsample.presentation.ui.theme.warning

/**
 * shadcn/ui Badge component
 * Simple status badge
 */
@Composable
fun ShadcnBadge(
    text: String,
    modifier: Modifier = Modifier,
    variant: BadgeVariant = BadgeVariant.Default,
    size: BadgeSize = BadgeSize.Medium,
    icon: ImageVector? = null
) {
    // Each variant yields a background and a content color; the content color is reused to tint
    // the icon, so icon and text always match.
    val (backgroundColor, textColor) = when (variant) {
        BadgeVariant.Default -> Pair(primary, Color.White)
        BadgeVariant.Secondary -> Pair(muted, foreground)
        BadgeVariant.Success -> Pair(success, Color.White)
        BadgeVariant.Warning -> Pair(warning, Color.White)
        BadgeVariant.Destructive -> Pair(destructive, Color.White)
        BadgeVariant.Outline -> Pair(Color.Transparent, foreground)
    }

    // Destructures a Triple in order: vertical padding, horizontal padding, style; for example,
    // Small gives 2dp, 8dp and captionSmall.
    val (paddingVertical, paddingHorizontal, textStyle) = when (size) {
        BadgeSize.Small -> Triple(2.dp, 8.dp, captionSmall)
        BadgeSize.Medium -> Triple(4.dp, 10.dp, labelSmall)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Spacing.radiusSmall),
        color = backgroundColor,
        border = if (variant == BadgeVariant.Outline) {
            // Outline gets a thin border so its transparent badge keeps a visible edge; every
            // other variant passes null and Surface draws no border.
            BorderStroke(Spacing.borderThin, border)
        } else null
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = paddingHorizontal,
                vertical = paddingVertical
            ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and its spacer are added together, so a text-only badge has no leading gap.
            if (icon != null) {
                // A null contentDescription leaves the icon out of accessibility output, because
                // the text already carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = textColor
                )
                Spacer(modifier = Modifier.width(Spacing.spacing1))
            }

            // The explicit Medium weight overrides any weight set in textStyle, because Text's
            // direct parameters take precedence over the style.
            Text(
                text = text,
                color = textColor,
                fontWeight = FontWeight.Medium,
                style = textStyle
            )
        }
    }
}
