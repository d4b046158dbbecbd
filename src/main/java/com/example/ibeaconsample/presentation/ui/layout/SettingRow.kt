/*
 * Lays out one settings entry as a row: a left column with the label, an optional accessory beside
 * it and an optional description below, plus a caller-supplied trailing slot on the right. Whether
 * a description is given decides both whether the caption text is drawn and how the trailing slot
 * aligns vertically.
 */
package com.example.ibeaconsample.presentation.ui.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.body
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.foreground
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * 設定行。
 * label + 下の desc で縦 spacing1 間隔。
 * 左 Column は `weight(1f)`、右 trailing は内容サイズに従う（広げない）。
 *
 * [accessory] は label と垂直中心が揃う inline 配置。
 */
@Composable
fun SettingRow(
    label: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    accessory: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit,
) {
    // The caller's modifier comes before fillMaxWidth and the spacing3 vertical padding, so
    // anything it adds sits outside that padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.spacing3),
        horizontalArrangement = Arrangement.SpaceBetween,
        // description 有り（複数行）は trailing=top、無しは inline 中心揃え
        verticalAlignment = if (description != null) Alignment.Top else Alignment.CenterVertically,
    ) {
        // Weighted children are measured after the trailing Box, so this column gets only the
        // leftover width and long text wraps here rather than pushing the trailing content out.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = label,
                    color = foreground,
                    style = body,
                )
                // With no accessory, no spacer is added, so nothing follows the label.
                if (accessory != null) {
                    Spacer(Modifier.width(Spacing.spacing2))
                    accessory()
                }
            }
            if (description != null) {
                // The spacer stays inside the null check so a row without a description gains no
                // extra height under the label.
                Spacer(Modifier.height(Spacing.spacing1))
                Text(
                    text = description,
                    color = mutedForeground,
                    style = caption,
                )
            }
        }
        // 左 Column が weight(1f) で Row 幅を消費するため trailing にも
        // padding(start) で離隔を補う。
        Box(modifier = Modifier.padding(start = Spacing.spacing3), contentAlignment = Alignment.TopStart) { trailing() }
    }
}
