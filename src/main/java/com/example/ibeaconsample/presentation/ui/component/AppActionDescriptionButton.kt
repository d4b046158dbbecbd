/*
 * Draws a full-width outlined row with a primary-tinted icon next to a title and a smaller muted
 * description. The whole Surface is the click target, so onClick fires from anywhere on the row. A
 * fixed gap follows the button inside this component, so buttons stacked in a column are spaced
 * without the caller adding Spacers.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.background
import com.example.ibeaconsample.presentation.ui.theme.border
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.primary

/**
 * Full-width outlined action button with an icon, a title and a description line.
 *
 * @param icon Leading icon
 * @param text Action title
 * @param description Description shown under the title
 * @param onClick Click callback
 */
@Composable
fun AppActionDescriptionButton(
    icon: ImageVector,
    text: String,
    description: String,
    onClick: () -> Unit
) {
    Column {
        // Giving onClick to the Surface makes the whole rounded area clickable. The thin border
        // around the background fill gives the outlined look.
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(Spacing.radiusMedium),
            color = background,
            border = BorderStroke(Spacing.borderThin, border)
        ) {
            // spacing4 inner padding surrounds the content, spacing3 separates the icon from the
            // text, and the icon is centered vertically against the two-line text.
            Row(
                modifier = Modifier.padding(Spacing.spacing4),
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing3),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because it is decorative. Screen readers
                // rely on the title and description text beside it.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = primary,
                    modifier = Modifier.size(24.dp)
                )

                // The title stacks above the description. Neither Text sets maxLines, so long
                // strings wrap and the button grows taller.
                Column {
                    Text(
                        text = text,
                        style = label,
                        color = foregroundStrong
                    )
                    Text(
                        text = description,
                        style = caption,
                        color = mutedForeground
                    )
                }
            }
        }
        // This gap is added after every button, including the last one in a list, so it also
        // leaves spacing3 below the final item.
        Spacer(modifier = Modifier.height(Spacing.spacing3))
    }
}
