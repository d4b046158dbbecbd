/*
 * Maps a variant to container and content colors, and a size to height, horizontal padding and
 * text style, then passes them to a Material 3 Button. Disabled colors are the same colors at half
 * alpha, so a disabled button keeps its variant's hue. Only Outline draws a border. Apart from
 * that, Outline and Ghost look the same: transparent with strong text. An optional icon comes
 * before a label kept to one line.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Secondary
import com.example.ibeaconsample.presentation.ui.theme.SecondaryForeground
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.border
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.labelSmall
import com.example.ibeaconsample.presentation.ui.theme.primary
import com.example.ibeaconsample.presentation.ui.theme.success
import com.example.ibeaconsample.presentation.ui.theme.warning

/**
 * shadcn/ui Button component
 *
 * @param text Button label
 * @param onClick Click callback
 * @param modifier Modifier to customize the button
 * @param variant Button variant (colors)
 * @param size Button size (height, padding and text style)
 * @param icon Optional leading icon
 * @param enabled Whether the button can be clicked
 * @param fullWidth Whether the button fills the available width
 */
@Composable
fun ShadcnButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Default,
    size: ButtonSize = ButtonSize.Medium,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    fullWidth: Boolean = false
) {
    // This when is an expression, so it must cover every ButtonVariant. A new variant will not
    // compile until it gets a color pair here.
    val (containerColor, contentColor) = when (variant) {
        ButtonVariant.Default -> Pair(primary, Color.White)
        ButtonVariant.Secondary -> Pair(Secondary, SecondaryForeground)
        ButtonVariant.Outline -> Pair(Color.Transparent, foregroundStrong)
        ButtonVariant.Ghost -> Pair(Color.Transparent, foregroundStrong)
        ButtonVariant.Destructive -> Pair(destructive, Color.White)
        ButtonVariant.Success -> Pair(success, Color.White)
        ButtonVariant.Warning -> Pair(warning, Color.White)
    }

    // Small is 32dp high with spacing3 padding and labelSmall. Medium is 40dp with spacing4, and
    // Large is 48dp with spacing6; both use label.
    val (height, paddingHorizontal, textStyle) = when (size) {
        ButtonSize.Small -> Triple(32.dp, Spacing.spacing3, labelSmall)
        ButtonSize.Medium -> Triple(40.dp, Spacing.spacing4, label)
        ButtonSize.Large -> Triple(48.dp, Spacing.spacing6, label)
    }

    // The caller's modifier comes first, then fillMaxWidth when fullWidth is set, then the fixed
    // height. Disabled colors are the variant colors at alpha 0.5. The content padding is
    // horizontal only and replaces Material's default padding; vertical space comes from the fixed
    // height.
    Button(
        onClick = onClick,
        modifier = (if (fullWidth) modifier.fillMaxWidth() else modifier).height(height),
        enabled = enabled,
        shape = RoundedCornerShape(Spacing.radiusMedium),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.5f),
            disabledContentColor = contentColor.copy(alpha = 0.5f)
        ),
        border = if (variant == ButtonVariant.Outline) {
            // Only Outline gets a stroke. Every other variant passes null, so no border is drawn.
            BorderStroke(Spacing.borderThin, border)
        } else null,
        contentPadding = PaddingValues(horizontal = paddingHorizontal)
    ) {
        // The icon and its spacing2 gap appear only when an icon is given. The icon is 14dp for
        // Small and 16dp for the other sizes.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(if (size == ButtonSize.Small) 14.dp else 16.dp)
            )
            Spacer(modifier = Modifier.width(Spacing.spacing2))
        }

        // One line only: a long label is cut off instead of wrapping inside the fixed-height
        // button.
        Text(
            text = text,
            style = textStyle,
            maxLines = 1
        )
    }
}
