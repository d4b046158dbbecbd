/*
 * Keeps the registered beacons ranged continuously and derives what the scanner screen shows. An
 * init collector restarts ranging whenever the registered list changes and stops it when the list
 * is empty; ranging results come back through observeRangedBeacons, are merged by withRangingInfo,
 * filtered to INSIDE beacons and reduced to the closest one. isScanning and the start and stop log
 * events follow the ranging job.
 */
package com.example.ibeaconsample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import com.example.ibeaconsample.domain.usecase.ObserveEventsUseCase
import com.example.ibeaconsample.domain.usecase.RangeBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RegisterBeaconUseCase
import com.example.ibeaconsample.domain.usecase.ScanBeaconsUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ScannerViewModel(
    private val scanBeaconsUseCase: ScanBeaconsUseCase,
    private val registerBeaconUseCase: RegisterBeaconUseCase,
    private val getRegisteredBeaconsUseCase: GetRegisteredBeaconsUseCase,
    private val rangeBeaconsUseCase: RangeBeaconsUseCase,
    private val logEventUseCase: LogEventUseCase,
    private val observeEventsUseCase: ObserveEventsUseCase
) : ViewModel() {

    /**
     * nearbyBeacons builds on this shared flow; closestBeacon treats a null distance as
     * Double.MAX_VALUE, so such a beacon wins only when no other beacon has a distance.
     */
    val registeredBeacons: StateFlow<List<RegisteredBeacon>> = getRegisteredBeaconsUseCase()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // 현재 범위 안(INSIDE)에서 레인징 정보가 있는 등록 비콘
    val nearbyBeacons: StateFlow<List<RegisteredBeacon>> = combine(
        registeredBeacons,
        rangeBeaconsUseCase.observeRangedBeacons()
    ) { registered, ranged ->
        withRangingInfo(registered, ranged).filter { beacon ->
            beacon.monitoringState == RegisteredBeacon.MonitoringState.INSIDE && beacon.lastRangingInfo != null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // 가장 가까운(거리가 가장 짧은) 비콘
    val closestBeacon: StateFlow<RegisteredBeacon?> = nearbyBeacons
        .map { beacons -> beacons.minByOrNull { it.lastRangingInfo?.distance ?: Double.MAX_VALUE } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    val eventCount: StateFlow<Int> = observeEventsUseCase.observeEvents()
        .map { events -> events.size }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private var rangingJob: Job? = null

    init {
        // 등록 비콘 목록이 바뀔 때마다 새 목록으로 레인징 재시작
        viewModelScope.launch {
            // A StateFlow first emits its current value, the initial empty list, so the first pass
            // calls stopScanning, which returns early because isScanning is still false.
            registeredBeacons.collect { beacons ->
                if (beacons.isNotEmpty()) {
                    // Each non-empty emission restarts ranging, e.g. registering a second beacon
                    // cancels the running job; isScanning stays true, so the start event is not
                    // logged again.
                    startScanning()
                } else {
                    stopScanning()
                }
            }
        }
    }

    private fun startScanning() {
        rangingJob?.cancel()
        rangingJob = viewModelScope.launch {
            if (!_isScanning.value) {
                _isScanning.value = true
                logEventUseCase.logScanStarted()
            }
            // 결과는 observeRangedBeacons 를 통해 nearbyBeacons 에 반영됨
            rangeBeaconsUseCase().collect()
            // Bluetooth 를 사용할 수 없어 레인징이 끝난 경우
            _isScanning.value = false
            // Reached only when the ranging flow completes by itself; cancellation skips these
            // lines, so a restart logs no stop event.
            logEventUseCase.logScanStopped()
        }
    }

    fun stopScanning() {
        rangingJob?.cancel()
        rangingJob = null
        // Returns before the stop calls and the log when no scan is marked running, e.g. after
        // ranging already ended and logged its stop.
        if (!_isScanning.value) return

        _isScanning.value = false
        viewModelScope.launch {
            // Both use cases are stopped in a new coroutine, since the ranging job was cancelled
            // just above.
            scanBeaconsUseCase.stop()
            rangeBeaconsUseCase.stop()
            logEventUseCase.logScanStopped()
        }
    }
}
