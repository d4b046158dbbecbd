/*
 * Gives callers a single place to start, stop and check beacon scanning; it holds no state, and
 * each call is passed straight to BeaconRepository.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.repository.BeaconRepository
import kotlinx.coroutines.flow.Flow

class ScanBeaconsUseCase(
    private val repository: BeaconRepository
) {
    /**
     * Invoking the use case returns the repository's flow of beacon lists unchanged.
     */
    operator fun invoke(): Flow<List<BeaconInfo>> {
        return repository.startScanning()
    }

    suspend fun stop() {
        repository.stopScanning()
    }

    fun isActive(): Boolean = repository.isScanningActive()
}
