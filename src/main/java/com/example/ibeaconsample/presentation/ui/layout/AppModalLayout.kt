/*
 * Builds a full-screen modal: a Column on the background color holding a header row, a separator
 * and a LazyColumn. The header's text column takes weight(1f), so the close button keeps its own
 * size at the right edge. The content is a LazyListScope builder, so callers pass item and items
 * blocks, not plain composables.
 */
package com.example.ibeaconsample.presentation.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.component.ShadcnSeparator
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.background
import com.example.ibeaconsample.presentation.ui.theme.bodySmall
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading3
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * モーダル画面の共通レイアウト。
 * 見出し（title / subtitle）と右上の閉じるボタン、区切り線の下に LazyColumn を置く。
 * LazyColumn の余白は `spacing4`。項目間の余白は呼び出し側の Spacer で行う。
 */
@Composable
fun AppModalLayout(
    title: String,
    subtitle: String,
    onClose: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
    ) {
        // No end padding is set, so the IconButton sits at the right edge and its own size gives
        // the gap there.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.spacing4, top = Spacing.spacing4, bottom = Spacing.spacing4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = foregroundStrong,
                    style = heading3,
                )
                Spacer(Modifier.height(Spacing.spacing1))
                Text(
                    text = subtitle,
                    color = mutedForeground,
                    style = bodySmall,
                )
            }
            IconButton(onClick = onClose) {
                // The "Close" description labels the icon-only button for screen readers. onClose
                // only reports the tap; the caller handles dismissal.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    tint = mutedForeground,
                )
            }
        }
        ShadcnSeparator()
        // As the last child of the Column, fillMaxSize takes the height left after the header and
        // separator. Only the list scrolls while the header stays fixed.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Spacing.spacing4),
            content = content,
        )
    }
}
