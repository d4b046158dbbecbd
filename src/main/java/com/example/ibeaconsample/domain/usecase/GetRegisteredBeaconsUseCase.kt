package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

/**
 * 등록된 비콘 목록을 가져오는 UseCase
 */
class GetRegisteredBeaconsUseCase(
    private val repository: BeaconRepository
) {
    /**
     * 등록된 비콘 목록 Flow 반환
     */
    operator fun invoke(): Flow<List<RegisteredBeacon>> {
        return repository.getRegisteredBeacons()
    }
}
