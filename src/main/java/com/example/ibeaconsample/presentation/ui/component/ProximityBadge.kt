/*
 * Shows a beacon's proximity category as a small badge, choosing its label and color variant by
 * category.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.domain.model.BeaconInfo

/**
 * 근접도 배지
 *
 */
@Composable
fun ProximityBadge(
    proximity: BeaconInfo.Proximity,
    modifier: Modifier = Modifier
) {
    // With no else branch, every Proximity case must be listed, so any new case must get a label
    // and variant here.
    val (text, variant) = when (proximity) {
        BeaconInfo.Proximity.IMMEDIATE -> "즉시" to BadgeVariant.Success
        BeaconInfo.Proximity.NEAR -> "근처" to BadgeVariant.Warning
        BeaconInfo.Proximity.FAR -> "멀리" to BadgeVariant.Destructive
        BeaconInfo.Proximity.UNKNOWN -> "알 수 없음" to BadgeVariant.Secondary
    }

    // Size stays Small; only text, variant and modifier vary.
    ShadcnBadge(
        text = text,
        modifier = modifier,
        variant = variant,
        size = BadgeSize.Small
    )
}
