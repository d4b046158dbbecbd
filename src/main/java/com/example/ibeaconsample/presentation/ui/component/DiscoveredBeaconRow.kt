package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.monoSmall
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * A card for a beacon found by the discovery scan, with its proximity and a register button.
 *
 * @param beacon The discovered beacon
 * @param isRegistered Whether the beacon is already registered (the button is then disabled)
 * @param onRegisterClick Callback when the register button is clicked
 */
@Composable
fun DiscoveredBeaconRow(
    beacon: BeaconInfo,
    isRegistered: Boolean,
    onRegisterClick: () -> Unit
) {
    ShadcnCard {
        // Header with name and proximity badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = beacon.displayName,
                style = label,
                color = foregroundStrong
            )

            ProximityBadge(proximity = beacon.proximity)
        }

        Spacer(modifier = Modifier.height(Spacing.spacing1))

        // Beacon identifiers and ranging values
        Column {
            Text(
                text = beacon.uuid,
                style = monoSmall,
                color = mutedForeground
            )
            Text(
                text = "RSSI ${beacon.rssi} dBm · " + "%.2f m".format(beacon.distance),
                style = caption,
                color = mutedForeground
            )
        }

        Spacer(modifier = Modifier.height(Spacing.spacing3))

        ShadcnButton(
            text = if (isRegistered) "Registered" else "Register",
            onClick = onRegisterClick,
            variant = if (isRegistered) ButtonVariant.Outline else ButtonVariant.Default,
            size = ButtonSize.Small,
            icon = if (isRegistered) Icons.Default.Check else Icons.Default.Add,
            enabled = !isRegistered,
            fullWidth = true
        )
    }
}
