/*
 * Adapts NetworkEventDao to the domain NetworkEventRepository in the same way as the beacon event
 * repository: a Flow of NetworkEventEntity lists becomes NetworkEvent lists, inserts convert the
 * domain model to an entity, and counting, trimming by keepCount and clearing are forwarded
 * unchanged.
 */
package com.example.ibeaconsample.data.repository

import com.example.ibeaconsample.data.database.dao.NetworkEventDao
import com.example.ibeaconsample.data.database.entity.NetworkEventEntity
import com.example.ibeaconsample.domain.model.NetworkEvent
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of NetworkEventRepository backed by NetworkEventDao.
 */
class NetworkEventRepositoryImpl(
    private val networkEventDao: NetworkEventDao
) : NetworkEventRepository {

    override fun observeEvents(): Flow<List<NetworkEvent>> {
        // The outer map runs once per DAO emission and the inner map once per row, so a three-row
        // emission yields three NetworkEvent objects.
        return networkEventDao.observeAllEvents().map { entities ->
            entities.map { it.toDomainModel() }
        }
    }

    override suspend fun addEvent(event: NetworkEvent) {
        // The DAO stores only entities, so each event is converted before the insert.
        networkEventDao.insert(NetworkEventEntity.fromDomainModel(event))
    }

    override suspend fun getEventCount(): Int {
        return networkEventDao.getCount()
    }

    override suspend fun deleteOldEvents(keepCount: Int) {
        networkEventDao.deleteOldEvents(keepCount)
    }

    override suspend fun clearAllEvents() {
        networkEventDao.deleteAll()
    }
}
