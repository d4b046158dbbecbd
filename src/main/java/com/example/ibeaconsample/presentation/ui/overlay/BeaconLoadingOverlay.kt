/*
 * Covers the screen with a dimmed layer and a centred card whose content depends on the beacon
 * loading state. While loading, the card shows a spinner with a message. On error, it shows the
 * error message and a retry button that calls onRetry.
 */
package com.example.ibeaconsample.presentation.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.ui.component.ShadcnCard
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.body
import com.example.ibeaconsample.presentation.ui.theme.destructive
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.primary

/**
 * 운영 모드에서 비콘 정보를 불러오는 동안 화면 위에 표시하는 오버레이
 * Loading: 진행 표시 / Error: 오류 메시지와 다시 시도 버튼
 */
@Composable
fun BeaconLoadingOverlay(
    loadingState: BeaconLoadingState,
    onRetry: () -> Unit
) {
    // Fills the whole screen and dims it with 40% black behind the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f)),
        contentAlignment = Alignment.Center
    ) {
        ShadcnCard(modifier = Modifier.padding(Spacing.spacing6)) {
            // For any other state the card is still drawn but left empty, so whether the overlay
            // appears at all is decided by the caller.
            when (loadingState) {
                is BeaconLoadingState.Loading -> {
                    // Indeterminate progress indicator, 32 dp in size and centred across the card.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.CenterHorizontally),
                        color = primary
                    )
                    Spacer(modifier = Modifier.height(Spacing.spacing3))
                    Text(text = "비콘 정보를 불러오는 중...", style = body, color = foregroundStrong)
                }
                is BeaconLoadingState.Error -> {
                    // The text comes from the Error state itself, so the wording is whatever the
                    // loader put there.
                    Text(text = loadingState.message, style = body, color = destructive)
                    Spacer(modifier = Modifier.height(Spacing.spacing4))
                    // Retry only calls onRetry. The overlay changes only when the caller passes a
                    // new loadingState.
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        // No content description is set because the button's text already names
                        // the action.
                        Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(Spacing.spacing2))
                        Text(text = "다시 시도")
                    }
                }
                else -> Unit
            }
        }
    }
}
