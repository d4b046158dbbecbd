package com.example.ibeaconsample.domain.usecase

import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.repository.EventRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for observing beacon events.
 *
 * Provides a flow of beacon detection events for display or logging purposes.
 */
class ObserveEventsUseCase(
    private val eventRepository: EventRepository
) {
    /**
     * Returns a Flow that emits lists of beacon events.
     */
    fun observeEvents(): Flow<List<BeaconEvent>> {
        return eventRepository.observeEvents()
    }

    /**
     * Returns the total number of events currently stored.
     */
    suspend fun getEventCount(): Int {
        return eventRepository.getEventCount()
    }

    /**
     * Clears all events from the repository.
     */
    suspend fun clearAllEvents() {
        eventRepository.clearAllEvents()
    }
}
