package com.example.ibeaconsample.presentation.ui.layout

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.labelSmall
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground
import java.util.Locale

/**
 * セクション見出し。
 * Eyebrow（`labelSmall`）大文字、`mutedForeground`、上余白 `spacing6` / 下余白 `spacing3`、罫線なし。
 * セクション区切りは罫線ではなく余白で行う。
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    // ロケールに依存せず大文字化するため ROOT 固定
    Text(
        text = title.uppercase(Locale.ROOT),
        // 色と letterSpacing を style 内で上書き
        style = labelSmall.copy(color = mutedForeground, letterSpacing = 0.5.sp),
        modifier = modifier.padding(top = Spacing.spacing6, bottom = Spacing.spacing3),
    )
}
