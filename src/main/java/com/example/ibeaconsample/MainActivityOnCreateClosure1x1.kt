package com.example.ibeaconsample

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.domain.model.PermissionState
import com.example.ibeaconsample.presentation.ui.component.UserRegistrationDialog
import com.example.ibeaconsample.presentation.ui.navigation.AppNavigation
import com.example.ibeaconsample.presentation.ui.overlay.BeaconLoadingOverlay
import com.example.ibeaconsample.presentation.ui.screen.PermissionRequiredScreen

/**
 * MainActivity.onCreateで表示する画面全体のコンテンツ
 */
internal class MainActivityOnCreateClosure1x1(
    private val activity: MainActivity
) : @Composable () -> Unit {

    companion object {
        private fun getIsRegistrationDialogShown(registrationDialogShown: MutableState<Boolean>): Boolean {
            return registrationDialogShown.value
        }

        private fun setRegistrationDialogShown(registrationDialogShown: MutableState<Boolean>, value: Boolean) {
            registrationDialogShown.value = value
        }

        private fun getPermissionStateValue(permissionState: State<PermissionState>): PermissionState {
            return permissionState.value
        }

        private fun getIsPermissionCheckReady(isPermissionCheckReady: State<Boolean>): Boolean {
            return isPermissionCheckReady.value
        }

        private fun getBeaconLoadingStateValue(beaconLoadingState: State<BeaconLoadingState>): BeaconLoadingState {
            return beaconLoadingState.value
        }
    }

    @Composable
    override fun invoke() {
        // ユーザー登録ダイアログの表示状態を管理
        val showRegistrationDialog = remember { 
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
        val shouldShowLoadingOverlay = activity.mainViewModel.shouldShowBeaconLoadingOverlay
        
        // 権限状態・登録ダイアログ表示状態の変化時に実行
        val registrationAndPermissionEffect = remember(permissionState, activity) {
            MainActivityOnCreateClosure1x1x1x1(activity, showRegistrationDialog, permissionState)
        }
        LaunchedEffect(
            getPermissionStateValue(permissionState).allPermissionsGranted,
            getIsRegistrationDialogShown(showRegistrationDialog),
            registrationAndPermissionEffect
        )
        
        // 登録ダイアログ表示状態の変化時に実行
        val registrationCompletedEffect = remember(activity) {
            MainActivityOnCreateClosure1x1x2x1(activity, showRegistrationDialog)
        }
        LaunchedEffect(getIsRegistrationDialogShown(showRegistrationDialog), registrationCompletedEffect)

        // 全画面に適用するSurface
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // メイン画面の内容
            Box(modifier = Modifier.fillMaxSize()) {
                // ユーザー登録ダイアログの表示
                if (getIsRegistrationDialogShown(showRegistrationDialog)) {
                    UserRegistrationDialog(
                        userRegistrationViewModel = activity.userRegistrationViewModel,
                        onRegistrationComplete = {
                            // ユーザー登録完了時にダイアログを閉じる
                            setRegistrationDialogShown(showRegistrationDialog, false)
                            // ユーザー登録状態を更新
                            activity.mainViewModel.updateUserRegistrationState(true)
                        }
                    )
                } else if (getIsPermissionCheckReady(isPermissionCheckReady) && !getPermissionStateValue(permissionState).allPermissionsGranted) {
                    // 権限チェック完了後に権限が未許可の場合のみ権限状態画面を表示
                    PermissionRequiredScreen(
                        permissionRequiredViewModel = activity.permissionRequiredViewModel,
                        onPermissionStateChanged = {
                            // 権限状態が変更されたときにMainViewModelにも通知
                            activity.mainViewModel.updatePermissionState(true)
                            // 必要に応じてバックグラウンド監視を開始
                            activity.startBackgroundMonitoringIfNeeded()
                        }
                    )
                } else if (getIsRegistrationDialogShown(showRegistrationDialog).not()) {
                    // ユーザー登録完了かつ権限許可済みの場合のみメイン画面を表示
                    // ナビゲーションの設定
                    AppNavigation(
                        scannerViewModel = activity.scannerViewModel,
                        registeredBeaconsViewModel = activity.registeredBeaconsViewModel,
                        settingsViewModel = activity.settingsViewModel,
                        beaconDiscoveryViewModel = activity.beaconDiscoveryViewModel,
                        beaconLoadingState = getBeaconLoadingStateValue(beaconLoadingState),
                        shouldShowBeaconLoadingOverlay = getBeaconLoadingStateValue(beaconLoadingState) is BeaconLoadingState.Loading,
                        onRefreshBeacons = {
                            activity.mainViewModel.manualRefreshBeacons()
                        }
                    )
                }
                
                // 本番モードでビーコン読み込み中のオーバーレイ表示
                if (!isDevMode && !getIsRegistrationDialogShown(showRegistrationDialog) && getPermissionStateValue(permissionState).allPermissionsGranted && shouldShowLoadingOverlay) {
                    BeaconLoadingOverlay(
                        loadingState = getBeaconLoadingStateValue(beaconLoadingState),
                        onRetry = {
                            activity.mainViewModel.retryLoadProductionBeacons()
                        }
                    )
                }
            }
        }
    }
}
