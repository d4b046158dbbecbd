/*
 * Draws an 8dp rounded track with a primary-colored fill whose width is the progress fraction. The
 * input is clamped to 0..1: 1.4 shows full and -0.2 shows empty. With animated set, the fill eases
 * to a new value over 300 ms. Otherwise it jumps at once through snap.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.muted
import com.example.ibeaconsample.presentation.ui.theme.primary

/**
 * shadcn/ui Progress component
 *
 * @param progress Progress value (0f..1f)
 * @param animated Whether changes of the progress value are animated
 */
@Composable
fun ShadcnProgressBar(
    progress: Float,
    animated: Boolean
) {
    // displayedProgress.value is read in the fill's modifier during composition, so the bar
    // recomposes on each animation frame.
    val displayedProgress = animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = if (animated) tween(durationMillis = 300) else snap(),
        label = "progress"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(Spacing.radiusFull))
            .background(muted)
    ) {
        // The fill is clipped with the same full-radius shape, so its end stays rounded at any
        // width.
        Box(
            modifier = Modifier
                .fillMaxWidth(displayedProgress.value)
                .fillMaxHeight()
                .clip(RoundedCornerShape(Spacing.radiusFull))
                .background(primary)
        )
    }
}
