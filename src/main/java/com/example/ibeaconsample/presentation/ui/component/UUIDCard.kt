/*
 * Renders one UUID entry as a card. The UUID string is shown in a monospace style, with optional
 * badges below it for default status and beacon count. A fixed-size delete button sits at the
 * right edge; it only calls onDeleteClick when the entry is not the default one.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.mono
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * UUID管理のカード
 * shadcn/ui Cardスタイル
 */
@Composable
fun UUIDCard(
    uuid: String,
    isDefault: Boolean,
    beaconCount: Int,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ShadcnCard(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width left after the 40dp button, so a long
            // UUID wraps within the card instead of pushing the button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = uuid,
                    style = mono,
                    color = foregroundStrong,
                )

                // This gap is always added, even when neither badge below is shown.
                Spacer(modifier = Modifier.height(Spacing.spacing2))

                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.spacing2),
                ) {
                    // Each badge is decided on its own. With isDefault false and beaconCount 0,
                    // the row is empty and takes no height, but the spacer above still adds
                    // height.
                    if (isDefault) {
                        ShadcnBadge(
                            text = "DEFAULT",
                            variant = BadgeVariant.Default,
                            size = BadgeSize.Small,
                        )
                    }
                    // A zero or negative count shows no badge. For example, beaconCount 3 renders
                    // the badge text "3 Beacons".
                    if (beaconCount > 0) {
                        ShadcnBadge(
                            text = "$beaconCount Beacons",
                            variant = BadgeVariant.Secondary,
                            size = BadgeSize.Small,
                        )
                    }
                }
            }

            // The default UUID cannot be deleted
            IconButton(
                onClick = onDeleteClick,
                modifier = Modifier.size(40.dp),
                enabled = !isDefault,
            ) {
                // The tint is passed explicitly, so this expression sets the icon colour: the
                // half-alpha muted colour for the default UUID, and the destructive colour
                // otherwise.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Delete UUID",
                    tint = if (isDefault) {
                        mutedForeground.copy(alpha = 0.5f)
                    } else {
                        destructive
                    },
                )
            }
        }
    }
}
