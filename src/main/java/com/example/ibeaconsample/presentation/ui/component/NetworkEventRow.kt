/*
 * Renders one network event as a card: a header with a type icon, the raw type name, an optional
 * status code, the method and endpoint line and a type badge, then an optional selectable body and
 * a clock-time stamp. The event's type is mapped once at the top to an icon and tint, a badge
 * variant and a badge label, and those values feed the header. The body is drawn by the private
 * NetworkEventBody helper only when the event carries non-empty display text.
 */
package com.example.ibeaconsample.presentation.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.model.NetworkEventType
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.caption
import com.example.ibeaconsample.presentation.ui.theme.foreground
import com.example.ibeaconsample.presentation.ui.theme.foregroundStrong
import com.example.ibeaconsample.presentation.ui.theme.label
import com.example.ibeaconsample.presentation.ui.theme.monoSmall
import com.example.ibeaconsample.presentation.ui.theme.muted
import com.example.ibeaconsample.presentation.ui.theme.mutedForeground

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ARGB tints shared by the type icon and the bracketed type label, so for a given event type both
 * always use the same colour.
 */
private val RequestColor = Color(0xFF3B82F6)
private val ResponseColor = Color(0xFF10B981)
private val ErrorColor = Color(0xFFEF4444)

@Composable
fun NetworkEventRow(
    event: NetworkEvent,
    modifier: Modifier = Modifier,
) {
    // 타입별 아이콘/색/배지 매핑.
    // REQUEST: Default
    // RESPONSE: Success
    // ERROR: Destructive
    data class EventIconInfo(val icon: ImageVector, val color: Color)
    // Each of these three when expressions covers every NetworkEventType with no else branch, so
    // adding a new type stops compilation until all three mappings handle it.
    val iconInfo = when (event.type) {
        NetworkEventType.REQUEST -> EventIconInfo(Icons.Default.KeyboardArrowUp, RequestColor)
        NetworkEventType.RESPONSE -> EventIconInfo(Icons.Default.KeyboardArrowDown, ResponseColor)
        NetworkEventType.ERROR -> EventIconInfo(Icons.Default.Warning, ErrorColor)
    }
    val badgeVariant = when (event.type) {
        NetworkEventType.REQUEST -> BadgeVariant.Default
        NetworkEventType.RESPONSE -> BadgeVariant.Success
        NetworkEventType.ERROR -> BadgeVariant.Destructive
    }
    val typeText = when (event.type) {
        NetworkEventType.REQUEST -> "요청"
        NetworkEventType.RESPONSE -> "응답"
        NetworkEventType.ERROR -> "에러"
    }

    // shadcn Card
    ShadcnCard(modifier = modifier) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.spacing2),
        ) {
            // 헤더
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Spacing.spacing3),
            ) {
                // contentDescription is null, so accessibility services skip the icon; the event
                // type still reaches them through the label and badge text.
                Icon(
                    imageVector = iconInfo.icon,
                    contentDescription = null,
                    tint = iconInfo.color,
                    modifier = Modifier.size(32.dp),
                )
                // weight(1f) gives this column all the width left after the 32 dp icon, which
                // pushes the badge to the row's trailing edge.
                Column(
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier.weight(1f),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Shows the enum constant's name, for example "[RESPONSE]", while the
                        // badge beside it shows the localized typeText.
                        Text(
                            text = "[${event.type.name}]",
                            color = iconInfo.color,
                            style = label,
                        )
                        // The spacer sits inside let, so when statusCode is null neither the gap
                        // nor the code is drawn and the row holds only the type label.
                        event.statusCode?.let { code ->
                            Spacer(modifier = Modifier.width(Spacing.spacing2))
                            Text(
                                text = "$code",
                                color = foregroundStrong,
                                style = label,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(Spacing.spacing1))
                    // Method and endpoint are joined by a single space on one caption line under
                    // the type row.
                    Text(
                        text = "${event.method} ${event.endpoint}",
                        color = mutedForeground,
                        style = caption,
                    )
                }
                ShadcnBadge(text = typeText, variant = badgeVariant, size = BadgeSize.Small)
            }

            // 본문
            event.displayBody?.let { body ->
                if (body.isNotEmpty()) {
                    // A null body and an empty body both skip this block, so no empty muted box
                    // appears; SelectionContainer lets the user select and copy the body text.
                    SelectionContainer {
                        NetworkEventBody(text = body)
                    }
                }
            }

            // 타임스탬프
            val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            // Date reads event.timestamp as milliseconds since the epoch, and the formatter keeps
            // only the 24-hour clock time in the default locale, for example 14:05:09, with no
            // date; align(End) pins it to the card's right side.
            Text(
                text = formatter.format(Date(event.timestamp)),
                color = mutedForeground,
                style = caption,
                modifier = Modifier.align(Alignment.End),
            )
        }
    }
}

// 본문 (요청/응답 바디): muted 배경의 모노스페이스 텍스트
@Composable
private fun NetworkEventBody(text: String) {
    // fillMaxWidth makes the muted background span the card's width even for short bodies, and
    // because the padding is on the Text, the background surrounds it on all sides.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Spacing.radiusSmall),
        color = muted,
    ) {
        Text(
            text = text,
            color = foreground,
            style = monoSmall,
            modifier = Modifier.padding(Spacing.spacing2),
        )
    }
}
