/*
 * Adapts EventDao to the domain EventRepository: the read path maps each emitted entity list to
 * BeaconEvent models, writes convert a BeaconEvent to BeaconEventEntity first, and count, trim and
 * clear calls pass straight through.
 */
package com.example.ibeaconsample.data.repository

import com.example.ibeaconsample.data.database.dao.EventDao
import com.example.ibeaconsample.data.database.entity.BeaconEventEntity
import com.example.ibeaconsample.domain.model.BeaconEvent
import com.example.ibeaconsample.domain.repository.EventRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of EventRepository backed by EventDao
 */
class EventRepositoryImpl(private val eventDao: EventDao) : EventRepository {

    override fun observeEvents(): Flow<List<BeaconEvent>> {
        // Every new list the DAO emits is converted element by element, so order and size carry
        // over; an empty list stays empty.
        return eventDao.observeAllEvents().map { entities ->
            entities.map { it.toDomainModel() }
        }
    }

    override suspend fun addEvent(event: BeaconEvent) {
        // Insert new event
        eventDao.insert(BeaconEventEntity.fromDomainModel(event))
    }

    override suspend fun getEventCount(): Int {
        return eventDao.getCount()
    }

    override suspend fun deleteOldEvents(keepCount: Int) {
        eventDao.deleteOldEvents(keepCount)
    }

    override suspend fun clearAllEvents() {
        eventDao.deleteAll()
    }
}
