/*
 * Renders the settings page from state held in SettingsViewModel: it reads permission flags, an
 * optional message and two toggle flags, and lays them out as a list of cards through
 * AppPageLayout. On entry it asks the view model to recheck permissions. Outside dev mode, a
 * toolbar refresh button opens a confirmation dialog, and confirming calls the caller's
 * onRefreshBeaconsClick. The caller's isUpdating flag disables that button and swaps its icon for
 * a spinner. In dev mode the refresh button is absent and extra cards appear: a notification
 * permission row and two switches that pass each new value back to the view model.
 */
package com.example.ibeaconsample.presentation.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.ui.component.AlertVariant
import com.example.ibeaconsample.presentation.ui.component.BadgeSize
import com.example.ibeaconsample.presentation.ui.component.BadgeVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnAlert
import com.example.ibeaconsample.presentation.ui.component.ShadcnBadge
import com.example.ibeaconsample.presentation.ui.component.ShadcnCard
import com.example.ibeaconsample.presentation.ui.component.ShadcnCardHeader
import com.example.ibeaconsample.presentation.ui.layout.AppPageLayout
import com.example.ibeaconsample.presentation.ui.layout.SectionHeader
import com.example.ibeaconsample.presentation.ui.layout.SettingRow
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.ui.theme.primary
import com.example.ibeaconsample.presentation.viewmodel.SettingsViewModel

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    state: BeaconLoadingState = BeaconLoadingState.Idle,
    isUpdating: Boolean = false,
    onRefreshBeaconsClick: () -> Unit = {}
) {
    // Each collectAsState turns a view model flow into Compose state, so any new emission
    // recomposes the screen with the latest permission, message or toggle value.
    val hasLocationPermission by viewModel.hasLocationPermission.collectAsState()
    val hasNotificationPermission by viewModel.hasNotificationPermission.collectAsState()
    val serverNickname by viewModel.serverNickname.collectAsState()
    val isNotificationEnabled by viewModel.isNotificationEnabled.collectAsState()
    val isApiEnabled by viewModel.isApiEnabled.collectAsState()
    // Read once per composition rather than collected as state; it decides both whether the
    // refresh button exists and whether the dev-only items are added.
    val isDevMode = BeaconConfiguration.isDevMode()
    // Controls only the dialog's visibility; it is kept in remember, so it lives as long as this
    // composable stays in composition.
    var showUpdateDialog by remember { mutableStateOf(false) }

    // Check the current permission state once when the screen is entered
    LaunchedEffect(Unit) {
        viewModel.checkPermissions()
    }

    // Confirmation dialog before refreshing the beacon list
    if (showUpdateDialog) {
        // Dismissing by tapping outside, pressing back or choosing cancel all just hide the dialog
        // without starting a refresh.
        AlertDialog(
            onDismissRequest = { showUpdateDialog = false },
            title = { 
                Text(
                    text = "비콘 동기화",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            },
            text = { 
                Text(
                    text = "서버에서 최신 비콘 정보를 가져와 로컬 테이블을 업데이트하시겠습니까?",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUpdateDialog = false
                        onRefreshBeaconsClick()
                    }
                ) {
                    // The dialog is hidden before the refresh callback runs, so a slow refresh
                    // cannot leave it open or let a second confirmation start another refresh.
                    Text("확인")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUpdateDialog = false }) {
                    Text("취소")
                }
            }
        )
    }

    // trailingContent is a nullable composable lambda: in dev mode it is null and the layout gets
    // no trailing action.
    AppPageLayout(
        title = "Settings",
        subtitle = "Configure permissions and background features",
        trailingContent = if (!isDevMode) {
            {
                IconButton(
                    onClick = { showUpdateDialog = true },
                    enabled = !isUpdating
                ) {
                    if (isUpdating) {
                        // The spinner is sized at 24 dp to match the refresh icon it replaces, so
                        // the toolbar does not shift while updating.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                            color = primary
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "비콘 업데이트",
                            tint = primary
                        )
                    }
                }
            }
        } else null
    ) {
        // Any non-null value from serverNickname is shown as the destructive alert at the top of
        // the list; when it is null, no item is added.
        serverNickname?.let { error ->
            item {
                ErrorBanner(text = error)
            }
        }
        
        // Permission section
        item { SectionHeader("권한") }
        // Spacer items add vertical gaps between list entries, because each item is laid out
        // separately.
        item { Spacer(Modifier.height(Spacing.spacing2)) }
        item {
            SettingsSectionCard(title = "Required Permissions", leadingEmoji = "🔒") {
                PermissionRow(
                    label = "Location Permission",
                    hasPermission = hasLocationPermission
                )
            }
        }

        // Extra settings only available in dev mode
        if (isDevMode) {
            item {
                SettingsSectionCard(title = "Content", leadingEmoji = "📋") {
                    // Reuses the granted/denied badge row for the notification permission flag;
                    // this row appears only in dev mode.
                    PermissionRow(
                        label = "백그라운드 알림 받기",
                        hasPermission = hasNotificationPermission
                    )
                }
            }
            item {
                // The switch shows only the value collected from the view model, so a flip is
                // visible only after toggleNotification updates that flow.
                NotificationToggleRow(
                    checked = isNotificationEnabled,
                    onToggle = { viewModel.toggleNotification(it) }
                )
            }
            item {
                // Works like the notification toggle, but the new value goes to toggleApi instead.
                ApiToggleRow(
                    checked = isApiEnabled,
                    onToggle = { viewModel.toggleApi(it) }
                )
            }
        }

        // This item is added in both modes, but it draws the header only in dev mode, while the
        // planned-feature card below it is always shown.
        item { if (isDevMode) SectionHeader("개발") }
        item { FeaturePlannedCard("테스트 페이지", "테스트 및 디버그 페이지 제공", "🧪") }
    }
}

// Error message shown at the top of the settings list
@Composable
private fun ErrorBanner(text: String) {
    ShadcnAlert(message = text, variant = AlertVariant.Destructive)
}

// Card with an emoji title that groups setting rows
@Composable
private fun SettingsSectionCard(
    title: String,
    leadingEmoji: String,
    content: @Composable ColumnScope.() -> Unit
) {
    ShadcnCard {
        // The emoji and title are joined into one header string, separated by a space.
        ShadcnCardHeader(title = "$leadingEmoji $title")
        Spacer(Modifier.height(Spacing.spacing2))
        content()
    }
    // This spacer sits outside the card, so it separates one card from whatever follows in the
    // list.
    Spacer(Modifier.height(Spacing.spacing3))
}

// Permission name with a granted/denied badge
@Composable
private fun PermissionRow(label: String, hasPermission: Boolean) {
    SettingRow(label = label) {
        // Both the badge text and its colour variant come from the same flag, so a granted
        // permission always pairs with the success style and a denied one with the destructive
        // style.
        ShadcnBadge(
            text = if (hasPermission) "허용됨" else "거부됨",
            variant = if (hasPermission) BadgeVariant.Success else BadgeVariant.Destructive,
            size = BadgeSize.Small
        )
    }
}

// Dev setting: show beacon notifications
@Composable
private fun NotificationToggleRow(checked: Boolean, onToggle: (Boolean) -> Unit) {
    SettingRow(label = "알림 표시", description = "비콘 감지 시 알림을 표시합니다") {
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

// Dev setting: send location reports to the server
@Composable
private fun ApiToggleRow(checked: Boolean, onToggle: (Boolean) -> Unit) {
    SettingRow(label = "서버 전송", description = "비콘 감지 시 서버에 위치를 보고합니다") {
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

// Card for a feature that is planned but not available yet
@Composable
private fun FeaturePlannedCard(title: String, description: String, emoji: String) {
    ShadcnCard {
        // The badge is fixed to the secondary variant, and the card has no click handler, so it is
        // display-only.
        SettingRow(label = "$emoji $title", description = description) {
            ShadcnBadge(text = "준비 중", variant = BadgeVariant.Secondary, size = BadgeSize.Small)
        }
    }
}
