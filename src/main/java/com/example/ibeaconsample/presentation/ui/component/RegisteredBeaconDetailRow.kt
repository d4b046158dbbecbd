/*
 * Renders one registered beacon as a card with a header, an optional block of identifiers, a
 * monitoring section and a last-detection section. Each status cell reads the nullable
 * lastRangingInfo and shows a muted placeholder when it is null, or the ranged value when it is
 * present. isDevMode only adds or removes the identifier lines, and onUnregisterClick only adds or
 * removes the trailing button. The composable keeps no state of its own, so everything shown comes
 * from its arguments on each recomposition.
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
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foreground
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading3
import com.example.ibeaconsample.presentation.ui.theme.info
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.labelSmall
import com.example.ibeaconsample.presentation.ui.theme.monoSmall
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.success
import com.example.ibeaconsample.presentation.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A card component that displays detailed information about a registered beacon.
 *
 * This is a shadcn-style card component that composes smaller shadcn components (Card, Badge,
 * Separator) into a comprehensive beacon information display. It includes:
 * - Active status badge (success variant)
 * - Beacon name and, in dev mode, its identifiers
 * - Current monitoring status (Proximity state and Distance)
 * - Last detected information
 * - RSSI signal strength
 * - Unregister action button (optional)
 *
 * @param beacon The registered beacon to display
 * @param onUnregisterClick Optional callback when unregister button is clicked. If null, button is hidden
 * @param isDevMode Whether dev mode is enabled (shows major/minor, ranging values and UUID)
 * @param modifier Optional modifier for styling and layout
 */
@Composable
fun RegisteredBeaconDetailRow(
    beacon: RegisteredBeacon,
    onUnregisterClick: (() -> Unit)? = null,
    isDevMode: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Only the outer card gets the caller's modifier; every child below starts from a fresh
    // Modifier, so caller sizing or padding does not reach the inner rows.
    ShadcnCard(
        modifier = modifier
    ) {
        // Header with name and status badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween puts the name at the left edge and the badge at the right. The badge
            // text is fixed, so it reads Active even when lastRangingInfo is null.
            Text(
                text = beacon.displayName,
                style = heading3,
                color = foregroundStrong
            )

            // Status badge
            ShadcnBadge(
                text = "Active",
                variant = BadgeVariant.Success,
                size = BadgeSize.Small
            )
        }
        
        // This gap always separates the header from what follows, whether or not the dev-mode
        // block is shown.
        Spacer(modifier = Modifier.height(Spacing.spacing2))

        // isDevMode defaults to true, so callers that leave it out get the identifiers. The first
        // line reads "Beacon major,minor:rssi,distance", with the distance in metres multiplied by
        // 1000 and truncated. For major 1, minor 2, rssi -60 and distance 2.3456, it shows "Beacon
        // 1,2:-60,2345". With no ranging data, both trailing numbers fall back to 0.
        if (isDevMode) {
            // Beacon identifiers
            Text(
                text = "Beacon " + beacon.major + "," + beacon.minor + ":" + (beacon.lastRangingInfo?.rssi ?: 0) + "," + (beacon.lastRangingInfo?.let { (it.distance * 1000).toInt() } ?: 0),
                style = body,
                color = mutedForeground
            )

            Spacer(modifier = Modifier.height(Spacing.spacing1))
            // The UUID uses the monospace style so that its fixed-width characters line up.
            Text(
                text = beacon.uuid,
                style = monoSmall,
                color = mutedForeground
            )

            // Without dev mode this larger gap is skipped, and the separator follows the header
            // spacing directly.
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }

        // Separator
        ShadcnSeparator()

        Spacer(modifier = Modifier.height(Spacing.spacing4))
        Text(
            text = "Monitoring Status",
            style = label,
            color = mutedForeground
        )

        // Spacing is spacing4 above the section label and spacing3 below it.
        Spacer(modifier = Modifier.height(Spacing.spacing3))

        // Status details
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Proximity state
            Column(modifier = Modifier.weight(1f)) {
                // Both status columns use weight(1f), so Proximity and Distance split the row
                // width evenly.
                Text(
                    text = "Proximity",
                    style = labelSmall,
                    color = mutedForeground
                )
                Spacer(modifier = Modifier.height(Spacing.spacing1))
                // The else branch reads lastRangingInfo without ?. because Kotlin smart-casts it
                // to non-null after this check. Making the property a var or giving it a custom
                // getter would stop this from compiling.
                if (beacon.lastRangingInfo == null) {
                    Text(
                        text = "Unknown",
                        style = body,
                        color = mutedForeground
                    )
                } else {
                    Text(
                        text = when (beacon.lastRangingInfo.proximity) {
                            // Both when expressions list every Proximity case without an else, so
                            // any new case must be added to each before this compiles.
                            BeaconInfo.Proximity.IMMEDIATE -> "Immediate"
                            BeaconInfo.Proximity.NEAR -> "Near"
                            BeaconInfo.Proximity.FAR -> "Far"
                            BeaconInfo.Proximity.UNKNOWN -> "Unknown"
                        },
                        style = body,
                        color = when (beacon.lastRangingInfo.proximity) {
                            // The colour gets warmer as the beacon moves away: immediate is
                            // success, near is warning and far is destructive.
                            BeaconInfo.Proximity.IMMEDIATE -> success
                            BeaconInfo.Proximity.NEAR -> warning
                            BeaconInfo.Proximity.FAR -> destructive
                            BeaconInfo.Proximity.UNKNOWN -> mutedForeground
                        }
                    )
                }
            }

            // Distance (from ranging)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Distance",
                    style = labelSmall,
                    color = mutedForeground
                )
                Spacer(modifier = Modifier.height(Spacing.spacing1))
                // A null lastRangingInfo shows "-- m" rather than a zero distance.
                if (beacon.lastRangingInfo == null) {
                    Text(
                        text = "-- m",
                        style = body,
                        color = mutedForeground
                    )
                } else {
                    // format uses the default locale, so 1.5 shows as "1.50 m" in some locales and
                    // "1,50 m" in others.
                    Text(
                        text = "%.2f m".format(beacon.lastRangingInfo.distance),
                        style = body,
                        color = info
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(Spacing.spacing4))

        // Separator
        ShadcnSeparator()

        Spacer(modifier = Modifier.height(Spacing.spacing4))

        // Last detection info
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Last detected time
            Column {
                // This column has no weight, so it only takes the width of its content and leaves
                // the rest of the row to SpaceBetween.
                Text(
                    text = "Last Detected",
                    style = labelSmall,
                    color = mutedForeground
                )
                Spacer(modifier = Modifier.height(Spacing.spacing1))
                // The formatter is built on every recomposition of this column. Locale.US keeps
                // the AM/PM marker in English, and hh gives a 12-hour clock, so 14:07 shows as
                // 02:07 PM.
                val dateFormat = SimpleDateFormat("MM/dd/yy, hh:mm a", Locale.US)
                if (beacon.lastRangingInfo == null) {
                    Text(
                        text = "-",
                        style = body,
                        color = mutedForeground
                    )
                } else {
                    // Date takes milliseconds since the epoch, and SimpleDateFormat renders it in
                    // the device's default time zone.
                    val formattedDate = dateFormat.format(Date(beacon.lastRangingInfo.lastSeenTimestamp))
                    Text(
                        text = formattedDate,
                        style = body,
                        color = foreground
                    )
                }
            }

            // RSSI
            Column(horizontalAlignment = Alignment.End) {
                // End alignment lines up the RSSI label and value against the card's right edge.
                Text(
                    text = "RSSI",
                    style = labelSmall,
                    color = mutedForeground
                )
                Spacer(modifier = Modifier.height(Spacing.spacing1))
                if (beacon.lastRangingInfo == null) {
                    Text(
                        text = "-- dBm",
                        style = body,
                        color = mutedForeground
                    )
                } else {
                    // The RSSI is shown as the raw ranged integer, with no rounding or bucketing.
                    Text(
                        text = "${beacon.lastRangingInfo.rssi} dBm",
                        style = body,
                        color = foreground
                    )
                }
            }
        }

        // Unregister button (optional)
        if (onUnregisterClick != null) {
            // The spacer sits inside the null check, so the card does not end with an empty gap
            // when no button is shown.
            Spacer(modifier = Modifier.height(Spacing.spacing4))
            // The callback is passed straight through as onClick, so each tap invokes it directly.
            ShadcnButton(
                text = "Unregister Beacon",
                onClick = onUnregisterClick,
                variant = ButtonVariant.Destructive,
                size = ButtonSize.Medium,
                fullWidth = true
            )
        }
    }
}
