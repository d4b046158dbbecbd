/*
 * Decides when to load the production beacon list and tracks that load for the UI. Registration
 * and permission updates each run a check that loads once, cache first, when both are true and
 * nothing has loaded yet; refresh and retry always go to the server. A successful load writes the
 * list into BeaconStorage and starts the monitoring foreground service, and every state change
 * goes through updateLoadingState.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.data.datasource.BeaconStorage
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.BeaconLoadingState
import com.example.ibeaconsample.domain.usecase.LoadProductionBeaconsUseCase
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val application: Context,
    private val loadProductionBeaconsUseCase: LoadProductionBeaconsUseCase,
    private val beaconStorage: BeaconStorage
) : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private val _beaconLoadingState = MutableStateFlow<BeaconLoadingState>(BeaconLoadingState.Idle)
    val beaconLoadingState: StateFlow<BeaconLoadingState> = _beaconLoadingState.asStateFlow()

    // collectAsState 없이 Compose 에서 직접 읽히므로 Snapshot State 로 보관 (로딩 중 또는 오류 시 true)
    var shouldShowBeaconLoadingOverlay by mutableStateOf(false)
        private set

    private var isUserRegistered = false
    private var isPermissionGranted = false
    private var loadJob: Job? = null

    fun updateUserRegistrationState(isRegistered: Boolean) {
        isUserRegistered = isRegistered
        loadProductionBeaconsIfNeeded()
    }

    fun updatePermissionState(isGranted: Boolean) {
        isPermissionGranted = isGranted
        loadProductionBeaconsIfNeeded()
    }

    /**
     * Refresh and retry skip the cache and bypass the Idle, registration and permission checks;
     * only dev mode stops them.
     */
    fun manualRefreshBeacons() {
        loadProductionBeacons(useCache = false)
    }

    fun retryLoadProductionBeacons() {
        loadProductionBeacons(useCache = false)
    }

    // 프로덕션 모드에서 등록과 권한이 모두 갖춰졌을 때 한 번만 로드
    private fun loadProductionBeaconsIfNeeded() {
        if (!isUserRegistered || !isPermissionGranted) return
        // Any state other than Idle means a load has already started, so repeated updates do not
        // reload; an Error also blocks automatic loading until retry.
        if (_beaconLoadingState.value != BeaconLoadingState.Idle) return

        loadProductionBeacons(useCache = true)
    }

    private fun loadProductionBeacons(useCache: Boolean) {
        // In dev mode nothing loads, so the state stays Idle and every later update returns here
        // again.
        if (BeaconConfiguration.isDevMode()) return

        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // 캐시에서 먼저 로드
            val cachedBeacons = if (useCache) loadProductionBeaconsUseCase.loadFromCache() else emptyList()
            // With cached beacons the UI gets Success and monitoring starts before the network
            // call; with none, or useCache false, it shows Loading and the overlay.
            if (cachedBeacons.isNotEmpty()) {
                beaconStorage.setBeacons(cachedBeacons)
                startBackgroundMonitoringIfNeeded()
                updateLoadingState(BeaconLoadingState.Success(cachedBeacons.size))
                Log.d(TAG, "Loaded ${cachedBeacons.size} beacons from cache")
            } else {
                updateLoadingState(BeaconLoadingState.Loading)
            }

            // 서버에서 최신 목록 가져오기 (성공 시 캐시에 저장됨)
            loadProductionBeaconsUseCase.loadFromApi()
                .onSuccess { beacons ->
                    beaconStorage.setBeacons(beacons)
                    // A server result replaces the cached list in storage and sends another start
                    // intent to the service.
                    startBackgroundMonitoringIfNeeded()
                    updateLoadingState(BeaconLoadingState.Success(beacons.size))
                }
                .onFailure { throwable ->
                    Log.e(TAG, "Failed to load beacons from server: ${throwable.message}")
                    // 캐시 목록이 있으면 그대로 사용
                    if (cachedBeacons.isEmpty()) {
                        // Error is set only without a cached list: e.g. 3 cached beacons and a
                        // failed request keep Success(3) with no overlay. A null message falls
                        // back to the Korean text.
                        updateLoadingState(BeaconLoadingState.Error(throwable.message ?: "비콘 목록을 불러오지 못했습니다."))
                    }
                }
        }
    }

    // 비콘 목록이 설정된 뒤 MainActivity.startBackgroundMonitoringIfNeeded 와 같은 인텐트로 모니터링 시작
    private fun startBackgroundMonitoringIfNeeded() {
        // Skips starting the service when storage holds no beacons, e.g. after the server returns
        // an empty list.
        if (beaconStorage.getBeacons().isEmpty()) return
        val serviceIntent = Intent(application, BeaconMonitoringService::class.java).apply {
            action = BeaconMonitoringService.ACTION_START_MONITORING
        }
        ContextCompat.startForegroundService(application, serviceIntent)
    }

    private fun updateLoadingState(state: BeaconLoadingState) {
        _beaconLoadingState.value = state
        // This is the only place either value is written, which keeps the StateFlow and the
        // snapshot flag in step.
        shouldShowBeaconLoadingOverlay = state is BeaconLoadingState.Loading || state is BeaconLoadingState.Error
    }
}
