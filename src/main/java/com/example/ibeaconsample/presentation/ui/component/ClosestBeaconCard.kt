/*
 * Renders a card for the closest registered beacon. When the beacon is null, the card shows a
 * muted placeholder line. Otherwise it shows the name with a proximity badge, then a row with
 * distance on the left and RSSI on the right. All three values come from the beacon's
 * lastRangingInfo. If that is null, the badge falls back to UNKNOWN and both values show dashes in
 * the muted color, so a registered beacon with no current reading still renders.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.body
import com.example.ibeaconsample.presentation.ui.theme.bodySmall
import com.example.ibeaconsample.presentation.ui.theme.foreground
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading3
import com.example.ibeaconsample.presentation.ui.theme.info
import com.example.ibeaconsample.presentation.ui.theme.labelSmall
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * A card that shows the closest registered beacon (name, proximity, distance and RSSI).
 *
 * @param closestBeacon The closest registered beacon, or null when none is nearby
 */
@Composable
fun ClosestBeaconCard(
    closestBeacon: RegisteredBeacon?
) {
    ShadcnCard {
        ShadcnCardHeader(title = "Closest Beacon")

        Spacer(modifier = Modifier.height(Spacing.spacing3))

        // A null beacon keeps the header and shows only the placeholder text below it.
        if (closestBeacon == null) {
            Text(
                text = "No registered beacons nearby",
                style = bodySmall,
                color = mutedForeground
            )
        } else {
            // Read once so the badge, distance and RSSI all use the same reading, which can be
            // null.
            val rangingInfo = closestBeacon.lastRangingInfo

            // Name and proximity badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = closestBeacon.displayName,
                    style = heading3,
                    color = foregroundStrong
                )

                // Missing ranging data still shows a badge, as UNKNOWN, instead of hiding it.
                ProximityBadge(proximity = rangingInfo?.proximity ?: BeaconInfo.Proximity.UNKNOWN)
            }

            Spacer(modifier = Modifier.height(Spacing.spacing3))

            // Distance and RSSI
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives distance the leftover width, which pushes the RSSI column to
                // the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Distance",
                        style = labelSmall,
                        color = mutedForeground
                    )
                    Spacer(modifier = Modifier.height(Spacing.spacing1))
                    // Distance is formatted to two decimals: 1.2345 gives "1.23 m". format uses
                    // the default locale, so the separator can be a comma. The info color marks a
                    // measured value.
                    Text(
                        text = if (rangingInfo == null) "-- m" else "%.2f m".format(rangingInfo.distance),
                        style = body,
                        color = if (rangingInfo == null) mutedForeground else info
                    )
                }

                // End alignment lines up the RSSI label and value with the card's right edge.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "RSSI",
                        style = labelSmall,
                        color = mutedForeground
                    )
                    Spacer(modifier = Modifier.height(Spacing.spacing1))
                    // RSSI is shown as the raw integer: -67 gives "-67 dBm". The foreground color
                    // marks a measured value, and muted marks a missing one.
                    Text(
                        text = if (rangingInfo == null) "-- dBm" else "${rangingInfo.rssi} dBm",
                        style = body,
                        color = if (rangingInfo == null) mutedForeground else foreground
                    )
                }
            }
        }
    }
}
