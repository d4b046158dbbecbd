/*
 * Exposes the registered beacons merged with live ranging data and lets the UI unregister one.
 * combine reruns withRangingInfo whenever either source emits, once both have emitted, and the
 * result is shared eagerly with an empty list until then.
 */
package com.example.ibeaconsample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RangeBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.UnregisterBeaconUseCase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RegisteredBeaconsViewModel(
    private val getRegisteredBeaconsUseCase: GetRegisteredBeaconsUseCase,
    private val unregisterBeaconUseCase: UnregisterBeaconUseCase,
    private val rangeBeaconsUseCase: RangeBeaconsUseCase
) : ViewModel() {

    // 등록 비콘 목록에 최신 레인징 정보(상태, RSSI, 거리)를 합친 목록
    val rangedBeacons: StateFlow<List<RegisteredBeacon>> = combine(
        getRegisteredBeaconsUseCase(),
        rangeBeaconsUseCase.observeRangedBeacons()
    ) { registered, ranged -> withRangingInfo(registered, ranged) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Runs in viewModelScope, so the call is cancelled if the ViewModel is cleared.
     */
    fun unregisterBeacon(identifier: String) {
        viewModelScope.launch {
            unregisterBeaconUseCase(identifier)
        }
    }
}

// 등록 비콘마다 레인징 목록의 상태와 최신 레인징 정보를 합친다 (레인징 정보가 없으면 그대로)
internal fun withRangingInfo(registered: List<RegisteredBeacon>, ranged: List<RegisteredBeacon>): List<RegisteredBeacon> =
    registered.map { beacon ->
        ranged.find { it.identifier == beacon.identifier }?.let { rangedBeacon ->
            beacon.copy(
                monitoringState = rangedBeacon.monitoringState,
                lastRangingInfo = rangedBeacon.lastRangingInfo
            )
        } ?: beacon
    }
