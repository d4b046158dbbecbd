/*
 * Lays out statistic cards two per row: the list is cut into pairs, each pair becomes a full-width
 * Row, and the rows stack in a Column with spacing3 gaps both ways.
 */
package com.example.ibeaconsample.presentation.ui.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ibeaconsample.presentation.ui.component.StatCard
import com.example.ibeaconsample.presentation.ui.theme.Spacing

/**
 * 統計カードのグリッド。
 * [StatCard] を 1 行 2 枚で並べる（縦横とも `spacing3` 間隔）。
 */
@Composable
fun CardGrid(
    items: List<StatData>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.spacing3),
    ) {
        // chunked(2) leaves a single item in the last chunk when the count is odd, e.g. 5 items
        // give rows of 2, 2, 1; an empty list draws nothing.
        items.chunked(2).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing3),
            ) {
                rowItems.forEach { item ->
                    StatCard(
                        label = item.label,
                        value = item.value,
                        icon = item.icon,
                        iconColor = item.color,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
