package com.example.ibeaconsample.presentation.ui.screen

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
import com.example.ibeaconsample.presentation.ui.layout.AppPageLayout
import com.example.ibeaconsample.presentation.ui.theme.primary
import com.example.ibeaconsample.presentation.viewmodel.SettingsViewModel

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    state: BeaconLoadingState = BeaconLoadingState.Idle,
    isUpdating: Boolean = false,
    onRefreshBeaconsClick: () -> Unit = {}
) {
    val hasLocationPermission by viewModel.hasLocationPermission.collectAsState()
    val hasNotificationPermission by viewModel.hasNotificationPermission.collectAsState()
    val serverNickname by viewModel.serverNickname.collectAsState()
    val isNotificationEnabled by viewModel.isNotificationEnabled.collectAsState()
    val isApiEnabled by viewModel.isApiEnabled.collectAsState()
    val isDevMode = BeaconConfiguration.isDevMode()
    var showUpdateDialog by remember { mutableStateOf(false) }

    // Check the current permission state once when the screen is entered
    LaunchedEffect(Unit) {
        viewModel.checkPermissions()
    }

    // Confirmation dialog before refreshing the beacon list
    if (showUpdateDialog) {
        AlertDialog(
            onDismissRequest = { showUpdateDialog = false },
            title = { 
                Text(
                    text = "ÎπÑÏΩò ÎèôÍ∏∞Ìôî",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            },
            text = { 
                Text(
                    text = "ÏÑúÎ≤ÑÏóêÏÑú ÏµúÏã† ÎπÑÏΩò Ï†ïÎ≥¥Î•º Í∞ÄÏ†∏ÏôÄ Î°úÏª¨ ÌÖåÏù¥Î∏îÏùÑ ÏóÖÎç∞Ïù¥Ìä∏ÌïòÏãúÍ≤†ÏäµÎãàÍπå?",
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
                    Text("ÌôïÏù∏")
                }
            },
            dismissButton = {
                TextButton(onClick = { showUpdateDialog = false }) {
                    Text("Ï∑®ÏÜå")
                }
            }
        )
    }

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
        serverNickname?.let { error ->
            item {
                ErrorBanner(text = error)
            }
        }
        
        // Permission section
        item { SectionTitle("Í∂åÌïú") }
        item { Spacer(Modifier.height(8.dp)) }
        item {
            SettingsSectionCard(title = "Required Permissions", leadingEmoji = "üîí") {
                PermissionRow(
                    label = "Location Permission",
                    hasPermission = hasLocationPermission
                )
            }
        }

        // Extra settings only available in dev mode
        if (isDevMode) {
            item {
                SettingsSectionCard(title = "Content", leadingEmoji = "üìã") {
                    PermissionRow(
                        label = "Î∞±Í∑∏ÎùºÏö¥Îìú ÏïåÎ¶º Î∞õÍ∏∞",
                        hasPermission = hasNotificationPermission
                    )
                }
            }
            item {
                NotificationToggleRow(
                    checked = isNotificationEnabled,
                    onToggle = { viewModel.setNotificationEnabled(it) }
                )
            }
            item {
                ApiToggleRow(
                    checked = isApiEnabled,
                    onToggle = { viewModel.setApiEnabled(it) }
                )
            }
        }

        item { if (isDevMode) SectionTitle("Í°úÎ∞ú") }
        item { FeaturePlannedCard("ÌÖåÏä§Ìä∏ ÌéòÏù¥ÏßÄ", "ÌÖåÏä§Ìä∏ Î∞è ÎîîÎ≤ÑÍ∑∏ ÌéòÏù¥ÏßÄ Ï†úÍ≥µ", "üß™") }
    }
}
