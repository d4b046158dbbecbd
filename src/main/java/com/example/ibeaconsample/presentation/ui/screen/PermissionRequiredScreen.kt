/*
 * Shows the permission setup page as a notice followed by cards for location, Bluetooth and
 * battery optimization. Each card has a granted or required badge and buttons that open the
 * matching system settings. Status texts and button visibility come from getters and methods on
 * the view model, and collecting permissionState makes the page recompose whenever that state
 * changes. The refresh button at the bottom re-checks permissions and notifies the caller once all
 * of them are granted.
 */
package com.example.ibeaconsample.presentation.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.presentation.ui.component.AlertVariant
import com.example.ibeaconsample.presentation.ui.component.BadgeSize
import com.example.ibeaconsample.presentation.ui.component.BadgeVariant
import com.example.ibeaconsample.presentation.ui.component.ButtonSize
import com.example.ibeaconsample.presentation.ui.component.ButtonVariant
import com.example.ibeaconsample.presentation.ui.component.ShadcnAlert
import com.example.ibeaconsample.presentation.ui.component.ShadcnBadge
import com.example.ibeaconsample.presentation.ui.component.ShadcnButton
import com.example.ibeaconsample.presentation.ui.component.ShadcnCard
import com.example.ibeaconsample.presentation.ui.layout.AppPageLayout
import com.example.ibeaconsample.presentation.ui.layout.SettingRow
import com.example.ibeaconsample.presentation.ui.theme.Spacing
import com.example.ibeaconsample.presentation.viewmodel.PermissionRequiredViewModel

/**
 * 권한이 모두 허용되지 않았을 때 표시하는 화면
 * 위치 / 블루투스 / 배터리 최적화 상태와 각 설정 화면으로 이동하는 버튼을 보여준다
 */
@Composable
fun PermissionRequiredScreen(
    viewModel: PermissionRequiredViewModel,
    onPermissionStateChanged: () -> Unit
) {
    // 권한 상태가 바뀌면 다시 그린다 (상태 텍스트는 ViewModel의 getter에서 읽음)
    val permissionState by viewModel.permissionState.collectAsState()

    // Each item block below is one entry of the page content, in this order: notice, three
    // permission cards, refresh button.
    AppPageLayout(
        title = "권한 설정",
        subtitle = "비콘 감지를 위해 아래 권한이 필요합니다"
    ) {
        item {
            ShadcnAlert(
                message = "모든 권한이 허용되면 비콘 모니터링이 시작됩니다.",
                variant = AlertVariant.Warning
            )
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }

        // 위치 권한
        item {
            PermissionStatusCard(
                label = "위치 권한",
                statusText = viewModel.locationStatusText,
                isGranted = permissionState.isLocationGranted
            ) {
                if (viewModel.shouldShowLocationSettingsButton()) {
                    SettingsActionButton("앱 설정 열기") { viewModel.openAppSettings() }
                }
            }
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }

        // 블루투스
        item {
            // Bluetooth counts as allowed only when the permission is granted and Bluetooth is
            // switched on; if either is missing, the card shows the required badge.
            PermissionStatusCard(
                label = "블루투스",
                statusText = viewModel.bluetoothStatusText,
                isGranted = permissionState.isBluetoothGranted && permissionState.isBluetoothEnabled
            ) {
                if (viewModel.shouldShowBluetoothSettingsButton()) {
                    SettingsActionButton("블루투스 설정 열기") { viewModel.openBluetoothSettings() }
                }
            }
            Spacer(modifier = Modifier.height(Spacing.spacing3))
        }

        // 배터리 최적화 예외
        item {
            PermissionStatusCard(
                label = "배터리 최적화 예외",
                statusText = viewModel.batteryOptimizationStatusText,
                isGranted = permissionState.isBatteryOptimizationDisabled
            ) {
                if (viewModel.shouldShowBatteryOptimizationButton()) {
                    SettingsActionButton("배터리 최적화 예외 설정") { viewModel.openBatteryOptimizationSettings() }
                }
                // 삼성 기기는 Device Care의 배터리 설정도 안내
                if (viewModel.isSamsungDevice) {
                    // The Samsung button appears on Samsung devices whether or not the
                    // optimization exception is already granted.
                    Spacer(modifier = Modifier.height(Spacing.spacing2))
                    SettingsActionButton("삼성 배터리 설정 열기") { viewModel.openSamsungBatterySettings() }
                }
            }
            Spacer(modifier = Modifier.height(Spacing.spacing4))
        }

        // 권한 상태 다시 확인
        item {
            // refreshPermissions runs first, and permissionState.value is read right after it
            // returns. onPermissionStateChanged therefore fires on this click only if the refresh
            // has already updated the state by then; otherwise the screen just recomposes with the
            // new state.
            ShadcnButton(
                text = "권한 상태 새로고침",
                onClick = {
                    viewModel.refreshPermissions()
                    if (viewModel.permissionState.value.allPermissionsGranted) {
                        onPermissionStateChanged()
                    }
                },
                icon = Icons.Default.Refresh,
                fullWidth = true
            )
        }
    }
}

// 권한 하나의 상태 카드 (이름, 상태 텍스트, 허용 여부 배지, 설정 버튼)
@Composable
private fun PermissionStatusCard(
    label: String,
    statusText: String,
    isGranted: Boolean,
    actions: @Composable () -> Unit
) {
    // The setting row holds the label, the status text and the badge. The actions slot is composed
    // under it inside the same card and may emit nothing when no button applies.
    ShadcnCard {
        SettingRow(label = label, description = statusText) {
            ShadcnBadge(
                text = if (isGranted) "허용됨" else "필요",
                variant = if (isGranted) BadgeVariant.Success else BadgeVariant.Warning,
                size = BadgeSize.Small
            )
        }
        actions()
    }
}

// 시스템 설정 화면을 여는 버튼
@Composable
private fun SettingsActionButton(text: String, onClick: () -> Unit) {
    // Outline, small and full width, so stacked settings buttons line up under the status row.
    ShadcnButton(
        text = text,
        onClick = onClick,
        variant = ButtonVariant.Outline,
        size = ButtonSize.Small,
        fullWidth = true
    )
}
