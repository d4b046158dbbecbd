/*
 * Stacks a header row above a LazyColumn in a Column that fills its parent. The header's text
 * column takes weight(1f), so the optional trailing composable sits at the right. There is no
 * separator, and the list has horizontal padding only, so the first item starts right under the
 * header.
 */
package com.example.ibeaconsample.presentation.ui.layout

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.bodySmall
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.heading1
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * ページ（タブ画面）の共通レイアウト。
 * 見出し（title / subtitle、右側に任意の trailingContent）の下に LazyColumn を置く。
 * 左右余白 `spacing4`。項目間の余白は呼び出し側の Spacer で行う。
 */
@Composable
fun AppPageLayout(
    title: String,
    subtitle: String,
    trailingContent: (@Composable () -> Unit)? = null,
    lazyColumnContent: LazyListScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The top padding is spacing6, while the start, end and bottom use spacing4.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = Spacing.spacing4,
                    end = Spacing.spacing4,
                    top = Spacing.spacing6,
                    bottom = Spacing.spacing4,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = foregroundStrong,
                    style = heading1,
                )
                Spacer(Modifier.height(Spacing.spacing1))
                Text(
                    text = subtitle,
                    color = mutedForeground,
                    style = bodySmall,
                )
            }
            // With no trailingContent, the text column alone fills the row.
            if (trailingContent != null) {
                trailingContent()
            }
        }
        // The contentPadding is horizontal only, so the last item has no bottom inset unless the
        // caller adds a trailing Spacer.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Spacing.spacing4),
            content = lazyColumnContent,
        )
    }
}
