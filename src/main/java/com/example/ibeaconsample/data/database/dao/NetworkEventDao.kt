/*
 * Room queries for the network_events table, shaped like the beacon event queries. They offer a
 * live feed, inserts, trimming, clearing and counting.
 */
package com.example.ibeaconsample.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.ibeaconsample.data.database.entity.NetworkEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NetworkEventDao {

    /**
     * The flow emits the full list again after each write, newest timestamp first. A large table
     * means every emission carries every row.
     */
    @Query("SELECT * FROM network_events ORDER BY timestamp DESC")
    fun observeAllEvents(): Flow<List<NetworkEventEntity>>

    /**
     * REPLACE deletes the old row and inserts the new one when ids clash. An id of 0 always
     * inserts a fresh row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: NetworkEventEntity)

    // Keeps only the newest keepCount events
    @Query("DELETE FROM network_events WHERE id NOT IN (SELECT id FROM network_events ORDER BY timestamp DESC LIMIT :keepCount)")
    suspend fun deleteOldEvents(keepCount: Int)

    @Query("DELETE FROM network_events")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM network_events")
    suspend fun getCount(): Int
}
