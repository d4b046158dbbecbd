/*
 * Builds the whole activity screen as a composable function object that reads the activity's view
 * models and use case. A remembered dialog flag and collected permission and loading states choose
 * one of three bodies: the registration dialog, the permission screen or the app navigation. A
 * loading overlay can be layered on top. Two LaunchedEffects run effect objects whenever
 * permission or dialog state changes. Callbacks from the dialog and the permission screen report
 * back to the main view model.
 */
package com.example.ibeaconsample

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.presentation.ui.component.UserRegistrationDialog
import com.example.ibeaconsample.presentation.ui.navigation.AppNavigation
import com.example.ibeaconsample.presentation.ui.overlay.BeaconLoadingOverlay
import com.example.ibeaconsample.presentation.ui.screen.PermissionRequiredScreen

/**
 * MainActivity.onCreateで表示する画面全体のコンテンツ
 */
internal class MainActivityContent(
    private val activity: MainActivity
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // ユーザー登録ダイアログの表示状態を管理
        val showRegistrationDialog = remember { 
            // The initial value is read once, because remember has no keys. After that, only the
            // dialog's completion callback changes it. If hasRegistration returns false, the
            // dialog starts visible.
            mutableStateOf(activity.checkRegistrationUseCase.hasRegistration().not())
        }
        
        // 権限状態を監視
        val permissionState = activity.permissionRequiredViewModel.permissionState.collectAsState()
        // 権限チェック準備完了状態を監視
        val isPermissionCheckReady = activity.permissionRequiredViewModel.isPermissionCheckReady.collectAsState()
        // 開発モード判定
        val isDevMode = BeaconConfiguration.isDevMode()
        
        // ビーコン読み込み状態を監視
        val beaconLoadingState = activity.mainViewModel.beaconLoadingState.collectAsState()
        // This is read as a plain property without collectAsState. The overlay condition below
        // combines it with the mode, dialog and permission checks.
        val shouldShowLoadingOverlay = activity.mainViewModel.shouldShowBeaconLoadingOverlay
        
        // 権限状態・登録ダイアログ表示状態の変化時に実行
        val registrationAndPermissionEffect = remember(permissionState, activity) {
            // The keys are the State holder and the activity, not the granted flag. The same
            // effect object is therefore reused across permission changes, while the
            // LaunchedEffect keys decide when it reruns.
            PermissionGrantedEffect(activity, showRegistrationDialog, permissionState)
        }
        // The effect object is passed as the coroutine block. It is cancelled and relaunched
        // whenever allPermissionsGranted or the dialog flag changes. For example, granting the
        // last permission flips false to true and starts a new run.
        LaunchedEffect(
            permissionState.value.allPermissionsGranted,
            showRegistrationDialog.value,
            registrationAndPermissionEffect
        )
        
        // 登録ダイアログ表示状態の変化時に実行
        val registrationCompletedEffect = remember(activity) {
            // This is keyed only on the activity, so it is built once per activity instance.
            RegistrationCompletedEffect(activity, showRegistrationDialog)
        }
        // This relaunches on every dialog flag change, such as the true-to-false flip when
        // registration completes.
        LaunchedEffect(showRegistrationDialog.value, registrationCompletedEffect)

        // 全画面に適用するSurface
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // メイン画面の内容
            Box(modifier = Modifier.fillMaxSize()) {
                // ユーザー登録ダイアログの表示
                if (showRegistrationDialog.value) {
                    // The branch order gives the dialog priority. The permission screen needs the
                    // check to be ready and some permission to be missing. Otherwise navigation
                    // shows, including while the check is still not ready. Navigation's own
                    // overlay flag comes from the Loading state, not from
                    // shouldShowLoadingOverlay.
                    UserRegistrationDialog(
                        userRegistrationViewModel = activity.userRegistrationViewModel,
                        onRegistrationComplete = {
                            // ユーザー登録完了時にダイアログを閉じる
                            showRegistrationDialog.value = false
                            // ユーザー登録状態を更新
                            activity.mainViewModel.updateUserRegistrationState(true)
                        }
                    )
                } else if (isPermissionCheckReady.value && !permissionState.value.allPermissionsGranted) {
                    // 権限チェック完了後に権限が未許可の場合のみ権限状態画面を表示
                    PermissionRequiredScreen(
                        viewModel = activity.permissionRequiredViewModel,
                        onPermissionStateChanged = {
                            // 権限状態が変更されたときにMainViewModelにも通知
                            activity.mainViewModel.updatePermissionState(true)
                            // 必要に応じてバックグラウンド監視を開始
                            activity.startBackgroundMonitoringIfNeeded()
                        }
                    )
                } else if (showRegistrationDialog.value.not()) {
                    // ユーザー登録完了かつ権限許可済みの場合のみメイン画面を表示
                    // ナビゲーションの設定
                    AppNavigation(
                        scannerViewModel = activity.scannerViewModel,
                        registeredBeaconsViewModel = activity.registeredBeaconsViewModel,
                        settingsViewModel = activity.settingsViewModel,
                        beaconDiscoveryViewModel = activity.beaconDiscoveryViewModel,
                        beaconLoadingState = beaconLoadingState.value,
                        shouldShowBeaconLoadingOverlay = beaconLoadingState.value is BeaconLoadingState.Loading,
                        onRefreshBeacons = {
                            activity.mainViewModel.manualRefreshBeacons()
                        }
                    )
                }
                
                // 本番モードでビーコン読み込み中のオーバーレイ表示
                if (!isDevMode && !showRegistrationDialog.value && permissionState.value.allPermissionsGranted && shouldShowLoadingOverlay) {
                    // This is drawn after the branch inside the Box, so it stacks above the
                    // navigation. In dev mode, while the dialog is open, or while any permission
                    // is missing, it is never shown.
                    BeaconLoadingOverlay(
                        loadingState = beaconLoadingState.value,
                        onRetry = {
                            activity.mainViewModel.retryLoadProductionBeacons()
                        }
                    )
                }
            }
        }
    }
}
