/*
 * Draws a notice box whose colors and default icon come from an alert variant, with an optional
 * title above a message. The variant is first mapped to a local AlertColors bundle. That bundle
 * then fills and outlines a rounded Surface, which holds a Row of the icon followed by a Column of
 * text. A caller-supplied icon replaces the variant's default icon, but the tint still comes from
 * the variant. Nothing is remembered between recompositions; the colors are rebuilt from the
 * arguments each time.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.bodySmall
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.destructiveMuted
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.info
import com.example.ibeaconsample.presentation.ui.theme.infoMuted
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.success
import com.example.ibeaconsample.presentation.ui.theme.successMuted
import com.example.ibeaconsample.presentation.ui.theme.warning
import com.example.ibeaconsample.presentation.ui.theme.warningMuted

/**
 * ShadcnAlert component - A display component for important notices and feedback
 *
 * Supports 4 semantic variants with appropriate colors and icons.
 *
 * Structure:
 * - Icon (left)
 * - Optional title (heading)
 * - Message/description
 *
 * @param message The description text to display
 * @param modifier Modifier to customize the alert
 * @param title Optional title for the alert
 * @param variant Alert variant (Default, Success, Warning, Destructive)
 * @param icon Optional custom icon (defaults to variant-appropriate icon)
 */
@Composable
fun ShadcnAlert(
    message: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    variant: AlertVariant = AlertVariant.Default,
    icon: ImageVector? = null
) {
    // Variant-based colors and icon
    data class AlertColors(
        val backgroundColor: Color,
        val borderColor: Color,
        val iconColor: Color,
        val defaultIcon: ImageVector
    )

    // The when is used as an expression with no else, so it must produce an AlertColors for every
    // variant, and a new variant without a branch will not compile. Each border is the variant's
    // accent color at 0.3 alpha, so a Warning alert gets a faint warning-colored outline around a
    // warningMuted fill.
    val colors = when (variant) {
        AlertVariant.Default -> AlertColors(
            backgroundColor = infoMuted,
            borderColor = info.copy(alpha = 0.3f),
            iconColor = info,
            defaultIcon = Icons.Default.Info
        )
        AlertVariant.Success -> AlertColors(
            backgroundColor = successMuted,
            borderColor = success.copy(alpha = 0.3f),
            iconColor = success,
            defaultIcon = Icons.Default.CheckCircle
        )
        AlertVariant.Warning -> AlertColors(
            backgroundColor = warningMuted,
            borderColor = warning.copy(alpha = 0.3f),
            iconColor = warning,
            defaultIcon = Icons.Default.Warning
        )
        /**
         * Destructive defaults to the Close icon rather than Warning, so it differs from Warning
         * in shape as well as color.
         */
        AlertVariant.Destructive -> AlertColors(
            backgroundColor = destructiveMuted,
            borderColor = destructive.copy(alpha = 0.3f),
            iconColor = destructive,
            defaultIcon = Icons.Default.Close
        )
    }

    // The caller's modifier is applied only to the Surface, so any size or outer padding passed in
    // affects the box itself, while the inner padding stays fixed at spacing3.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Spacing.radiusMedium),
        color = colors.backgroundColor,
        border = BorderStroke(Spacing.borderThin, colors.borderColor)
    ) {
        // Top alignment keeps the 20 dp icon level with the first line of text when the message
        // wraps, instead of centering it against the whole column.
        Row(
            modifier = Modifier.padding(Spacing.spacing3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Icon
            Icon(
                imageVector = icon ?: colors.defaultIcon,
                contentDescription = null,
                tint = colors.iconColor,
                modifier = Modifier.size(20.dp)
            )

            // The icon has a null content description, so accessibility services skip it and read
            // only the text. This gap is the same spacing3 value as the row padding.
            Spacer(modifier = Modifier.width(Spacing.spacing3))

            // Title and description
            Column {
                // A null title removes both the label and its spacer, so the message starts at the
                // top. An empty string is not null and still draws an empty label plus the gap.
                if (title != null) {
                    Text(
                        text = title,
                        style = label,
                        color = foregroundStrong
                    )
                    // This spacing1 gap appears only between a title and the message.
                    Spacer(modifier = Modifier.height(Spacing.spacing1))
                }

                // The message is always drawn, in a muted color and a smaller style than the
                // title.
                Text(
                    text = message,
                    style = bodySmall,
                    color = mutedForeground
                )
            }
        }
    }
}
