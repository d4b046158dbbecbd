/*
 * Renders a compact statistic tile: an icon beside a column with a muted caption label above a
 * strong heading value, inside a ShadcnCard held at a fixed width-to-height ratio. StatCard takes
 * plain strings, so callers format numbers before passing them in. StatCardPreview wraps one
 * sample in IBeaconTheme for the design-time preview.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.heading3

@Composable
fun StatCard(
    label: String,
    value: String,
    icon: ImageVector,
    iconColor: Color,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and aspectRatio is appended to it, so a width the caller
    // sets fixes the height: a card 180dp wide is 100dp tall (180 / 1.8).
    ShadcnCard(
        modifier = modifier.aspectRatio(1.8f),
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxSize(),
            ) {
                // contentDescription is null, so accessibility services skip the icon and read
                // only the label and value texts.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = iconColor,
                    modifier = Modifier.size(24.dp)
                )
                // Keeps a Spacing.spacing2 gap between the 24dp icon and the text column.
                Spacer(modifier = Modifier.width(Spacing.spacing2))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The label comes first, in caption style and a muted color, so the value
                    // below reads as the emphasis.
                    Text(
                        text = label,
                        color = mutedForeground,
                        style = caption,
                    )
                    Text(
                        text = value,
                        color = foregroundStrong,
                        style = heading3,
                    )
                }
            }
        }
    )
}

@Preview
@Composable
fun StatCardPreview() {
    IBeaconTheme {
        StatCard(
            label = "label",
            value = "value",
            icon = Icons.Default.GridView,
            iconColor = mutedForeground,
        )
    }
}
