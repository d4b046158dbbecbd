/*
 * Lays out a row of equal-width tabs on a muted rounded track. Each tab shows an icon, a title and
 * a count badge. The tab at selectedIndex gets a background fill, a 1dp shadow, strong text and a
 * Default badge. The other tabs stay transparent, with muted text and a Secondary badge. A click
 * only reports the tab's index. No selection state is held here, so the highlight moves only when
 * the caller passes the new index back.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.background
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.muted
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

/**
 * shadcn/ui Tabs list component
 * Segmented tab bar; each tab shows an icon, a title and a count badge
 *
 * @param selectedIndex Index of the selected tab
 * @param onTabSelected Callback with the index of the clicked tab
 * @param tabs Tabs to display
 */
@Composable
fun ShadcnTabBar(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    tabs: List<TabItem>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Spacing.radiusMedium),
        color = muted
    ) {
        Row(
            modifier = Modifier.padding(Spacing.spacing1),
            horizontalArrangement = Arrangement.spacedBy(Spacing.spacing1)
        ) {
            // Selection is matched by position, so an index outside the list, such as -1, leaves
            // every tab unselected.
            tabs.forEachIndexed { index, tab ->
                val isSelected = index == selectedIndex
                // The icon and the title share one color, so both follow the selection together.
                val contentColor = if (isSelected) foregroundStrong else mutedForeground

                // weight(1f) splits the row evenly whatever the titles. With three tabs, each gets
                // a third of the width left after padding and gaps. The click lambda captures this
                // tab's index.
                Surface(
                    onClick = { onTabSelected(index) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(Spacing.radiusSmall),
                    color = if (isSelected) background else Color.Transparent,
                    shadowElevation = if (isSelected) 1.dp else 0.dp
                ) {
                    // The contents are centered, so a shorter title sits in the middle of its
                    // slot.
                    Row(
                        modifier = Modifier.padding(vertical = Spacing.spacing2, horizontal = Spacing.spacing3),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = null,
                            tint = contentColor,
                            modifier = Modifier.size(16.dp)
                        )
                        Text(
                            text = tab.title,
                            style = label,
                            color = contentColor,
                            modifier = Modifier.padding(horizontal = Spacing.spacing2)
                        )
                        // The count is shown as decimal text: 12 gives "12". The badge variant
                        // follows the selection.
                        ShadcnBadge(
                            text = tab.count.toString(),
                            variant = if (isSelected) BadgeVariant.Default else BadgeVariant.Secondary,
                            size = BadgeSize.Small
                        )
                    }
                }
            }
        }
    }
}
