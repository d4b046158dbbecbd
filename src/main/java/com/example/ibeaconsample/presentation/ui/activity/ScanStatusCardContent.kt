/*
 * Renders the body of a scan status card: a status icon and two lines of text in a row, then a gap
 * and a progress bar. The three State values come from the caller and are read during composition,
 * so a change to any of them redraws this content. The scanComplete flag decides every branch.
 * Once it is true, the content shows the check icon, fixed text and a full bar, and ignores
 * timeRemaining and progress.
 */
package com.example.ibeaconsample.presentation.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.component.ShadcnProgressBar
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.bodySmall
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading4
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import com.example.ibeaconsample.presentation.ui.theme.primary
import com.example.ibeaconsample.presentation.ui.theme.success

/**
 * スキャン状況カードの中身（アイコン・状態テキスト・プログレスバー）
 */
internal class ScanStatusCardContent(
    private val scanComplete: State<Boolean>,
    private val timeRemaining: State<Int>,
    private val progress: State<Float>
) {

    /**
     * As an operator, an instance is called like a function. The row, spacer and bar are emitted
     * as siblings, so their vertical stacking comes from the caller's layout.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Icon and texts sit side by side, centered vertically, with a spacing3 gap between them.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.spacing3)
        ) {
            // ステータスアイコン
            Icon(
                imageVector = if (scanComplete.value) Icons.Default.CheckCircle else Icons.Default.Notifications,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = if (scanComplete.value) success else primary
            )
            
            // The title and detail line stack inside a nested column.
            Column {
                Text(
                    text = if (scanComplete.value) "Scan Complete" else "Scanning...",
                    style = heading4,
                    color = foregroundStrong
                )
                
                // While scanning, this shows the countdown: a timeRemaining of 12 reads "12s
                // remaining".
                Text(
                    text = if (scanComplete.value) {
                        "Ready to register"
                    } else {
                        "${timeRemaining.value}s remaining"
                    },
                    style = bodySmall,
                    color = mutedForeground
                )
            }
        }
        
        // Below, the bar is pinned to 1f on completion, so it reads full even if progress stopped
        // at 0.9, and its animation is turned off.
        Spacer(Modifier.height(Spacing.spacing3))
        
        // プログレスバー
        ShadcnProgressBar(
            progress = if (scanComplete.value) 1f else progress.value,
            animated = !scanComplete.value
        )
    }
}
