package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for observing network events.
 *
 * Provides a flow of network events (API requests and responses) for monitoring purposes.
 */
class ObserveNetworkEventsUseCase(
    private val networkEventRepository: NetworkEventRepository
) {
    /**
     * Returns a Flow that emits lists of network events.
     */
    fun observeEvents(): Flow<List<NetworkEvent>> {
        return networkEventRepository.observeEvents()
    }

    /**
     * Returns the total number of events currently stored.
     */
    suspend fun getEventCount(): Int {
        return networkEventRepository.getEventCount()
    }

    /**
     * Clears all events from the repository.
     */
    suspend fun clearAllEvents() {
        networkEventRepository.clearAllEvents()
    }
}
