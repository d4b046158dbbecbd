/*
 * Removes a beacon by its identifier string by passing it straight to BeaconRepository.
 */
package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.repository.BeaconRepository

class UnregisterBeaconUseCase(
    private val repository: BeaconRepository
) {
    suspend operator fun invoke(identifier: String) {
        repository.unregisterBeacon(identifier)
    }
}
