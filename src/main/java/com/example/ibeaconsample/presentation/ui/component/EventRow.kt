/*
 * Draws one BeaconEvent as a card: an icon beside a column holding the message, an HH:mm:ss time
 * and a small status badge. The event type is mapped three separate ways, to an icon with its
 * tint, to a badge variant and to a short badge label. Each mapping is a `when` used as an
 * expression with no else branch, so it must cover every EventType. Adding a new type therefore
 * stops compilation until all three tables handle it.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.model.EventType
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.info
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.success
import com.example.ibeaconsample.presentation.ui.theme.warning
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Event row component matching shadcn/ui aesthetics
 *
 * With colored icon indicator and timestamp
 *
 * @param event Beacon event to display
 * @param modifier Modifier for customization
 */
@Composable
fun EventRow(
    event: BeaconEvent,
    modifier: Modifier = Modifier
) {
    // Icon and color based on event type
    val (icon, color) = when (event.type) {
        // SCAN_STARTED and BEACON_ENTERED share the success tint but get different icons, so the
        // icon alone tells a scan start from a beacon entry.
        EventType.SCAN_STARTED -> Icons.Default.PlayArrow to success
        EventType.SCAN_STOPPED -> Icons.Default.Close to mutedForeground
        EventType.BEACON_ENTERED -> Icons.AutoMirrored.Filled.ArrowForward to success
        EventType.BEACON_EXITED -> Icons.AutoMirrored.Filled.ArrowBack to warning
        EventType.CLOSEST_BEACON_CHANGED -> Icons.Default.Star to info
        // NO_BEACON_DETECTED uses the Info icon but the destructive tint, and below it gets the
        // Destructive badge and the label "Timeout".
        EventType.NO_BEACON_DETECTED -> Icons.Default.Info to destructive
    }

    // Badge variant based on event type
    val badgeVariant = when (event.type) {
        // Badge variants follow the icon tints except in two cases: SCAN_STOPPED pairs a
        // mutedForeground icon with a Secondary badge, and CLOSEST_BEACON_CHANGED pairs an info
        // icon with a Default badge.
        EventType.SCAN_STARTED -> BadgeVariant.Success
        EventType.SCAN_STOPPED -> BadgeVariant.Secondary
        EventType.BEACON_ENTERED -> BadgeVariant.Success
        EventType.BEACON_EXITED -> BadgeVariant.Warning
        EventType.CLOSEST_BEACON_CHANGED -> BadgeVariant.Default
        EventType.NO_BEACON_DETECTED -> BadgeVariant.Destructive
    }

    // Badge text based on event type
    val badgeText = when (event.type) {
        // Labels are literal strings in code rather than string resources, and two types share
        // none, so each event type shows its own word.
        EventType.SCAN_STARTED -> "Started"
        EventType.SCAN_STOPPED -> "Stopped"
        EventType.BEACON_ENTERED -> "Entered"
        EventType.BEACON_EXITED -> "Exited"
        EventType.CLOSEST_BEACON_CHANGED -> "Closest"
        EventType.NO_BEACON_DETECTED -> "Timeout"
    }

    // Only the card receives the caller's modifier; the icon, column and spacers build their own
    // from a fresh Modifier.
    ShadcnCard(
        modifier = modifier
    ) {
        // Top alignment keeps the 32 dp icon level with the first line of the message even when
        // the text column grows taller, and the weight(1f) column takes the width left after the
        // icon and the spacing3 gap.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Spacing.spacing3)
        ) {
            // Colored icon indicator
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(32.dp)
            )

            // Event details
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                // Event message with label typography
                Text(
                    text = event.message,
                    style = label,
                    color = foregroundStrong
                )

                // The gap here is spacing1 and the one before the badge is spacing2, so the badge
                // sits a little further from the text than the time does from the message.
                Spacer(modifier = Modifier.height(Spacing.spacing1))

                // Timestamp in caption typography
                val formattedTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                    .format(Date(event.timestamp))

                // Date(Long) reads the timestamp as epoch milliseconds, and the format uses the
                // default time zone with a 24-hour clock; for example 0L shows as 00:00:00 on a
                // UTC device. A new SimpleDateFormat is built on every recomposition.
                Text(
                    text = formattedTime,
                    style = caption,
                    color = mutedForeground
                )

                // The Small size keeps the badge compact under the caption-sized time.
                Spacer(modifier = Modifier.height(Spacing.spacing2))

                // Event type badge
                ShadcnBadge(
                    text = badgeText,
                    variant = badgeVariant,
                    size = BadgeSize.Small
                )
            }
        }
    }
}
