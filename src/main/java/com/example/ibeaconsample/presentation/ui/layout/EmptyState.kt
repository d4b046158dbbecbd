/*
 * Renders a centred empty-state block: a 48 dp icon tinted mutedForeground, a heading4 title and a
 * bodySmall description, stacked in a full-width Column with spacing8 padding above and below and
 * fixed spacers between them.
 */
package com.example.ibeaconsample.presentation.ui.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.bodySmall
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading4
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * 空状態の表示。
 * 中央寄せのアイコン（`mutedForeground`）、title、description。上下余白 `spacing8`。
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    description: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.spacing8),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // only the two texts are read out.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = mutedForeground,
            modifier = Modifier.size(48.dp),
        )
        // The gap under the icon (spacing4) is larger than the gap between title and description
        // (spacing2), which keeps the two texts visually grouped.
        Spacer(Modifier.height(Spacing.spacing4))
        // TextAlign.Center is needed besides CenterHorizontally: the Column only centres each Text
        // box, and the lines of a wrapped title would otherwise be start-aligned inside it.
        Text(
            text = title,
            color = foregroundStrong,
            style = heading4,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.spacing2))
        Text(
            text = description,
            color = mutedForeground,
            style = bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}
