/*
 * Runs a fixed ten-second discovery scan and exposes its state as StateFlows. startScanning resets
 * every flow, then one child coroutine copies the scan use case's cumulative results into a list
 * sorted by descending RSSI while a loop updates progress and the countdown every 100 ms. When the
 * loop ends the collector is cancelled, the scan stopped and scanComplete set; stopScanning ends
 * early without setting it.
 */
package com.example.ibeaconsample.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RegisterBeaconUseCase
import com.example.ibeaconsample.domain.usecase.ScanBeaconsUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BeaconDiscoveryViewModel(
    context: Context,
    private val scanBeaconsUseCase: ScanBeaconsUseCase,
    private val registerBeaconUseCase: RegisterBeaconUseCase,
    private val getRegisteredBeaconsUseCase: GetRegisteredBeaconsUseCase
) : ViewModel() {

    companion object {
        private const val SCAN_DURATION_SECONDS = 10
        private const val PROGRESS_INTERVAL_MS = 100L
    }

    // RSSI 가 강한 순으로 정렬된 발견 비콘
    private val _sortedBeacons = MutableStateFlow<List<BeaconInfo>>(emptyList())
    val sortedBeacons: StateFlow<List<BeaconInfo>> = _sortedBeacons.asStateFlow()

    /**
     * Shared eagerly from construction, so the list is collected before any UI subscribes; it is
     * empty until the use case emits.
     */
    val registeredBeacons: StateFlow<List<RegisteredBeacon>> = getRegisteredBeaconsUseCase()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _timeRemaining = MutableStateFlow(SCAN_DURATION_SECONDS)
    val timeRemaining: StateFlow<Int> = _timeRemaining.asStateFlow()

    private val _scanComplete = MutableStateFlow(false)
    val scanComplete: StateFlow<Boolean> = _scanComplete.asStateFlow()

    private var scanJob: Job? = null

    fun startScanning() {
        // Cancelling the previous job also cancels its child collector, so a second start never
        // leaves two collectors writing sortedBeacons.
        scanJob?.cancel()
        _sortedBeacons.value = emptyList()
        _progress.value = 0f
        _timeRemaining.value = SCAN_DURATION_SECONDS
        _scanComplete.value = false

        scanJob = viewModelScope.launch {
            // 모든 iBeacon 스캔 (스캔 결과는 누적 목록으로 전달됨)
            val collectJob = launch {
                scanBeaconsUseCase().collect { beacons ->
                    _sortedBeacons.value = beacons.sortedByDescending { it.rssi }
                }
            }

            // 고정 시간 동안 진행률과 남은 시간 갱신
            val totalSteps = (SCAN_DURATION_SECONDS * 1000L / PROGRESS_INTERVAL_MS).toInt()
            for (step in 1..totalSteps) {
                delay(PROGRESS_INTERVAL_MS)
                _progress.value = step.toFloat() / totalSteps
                val remainingMs = (totalSteps - step) * PROGRESS_INTERVAL_MS
                // Rounds the remaining time up to whole seconds: step 1 leaves 9900 ms and shows
                // 10, step 91 leaves 900 ms and shows 1, only step 100 shows 0.
                _timeRemaining.value = ((remainingMs + 999) / 1000).toInt()
            }

            collectJob.cancel()
            scanBeaconsUseCase.stop()
            _scanComplete.value = true
        }
    }

    /**
     * Leaves scanComplete false and progress where it stopped; stop runs in a new coroutine
     * because the cancelled job never reaches its own stop call.
     */
    fun stopScanning() {
        scanJob?.cancel()
        scanJob = null
        viewModelScope.launch {
            scanBeaconsUseCase.stop()
        }
    }

    fun registerBeacon(beacon: BeaconInfo) {
        viewModelScope.launch {
            registerBeaconUseCase(beacon)
        }
    }
}
