/*
 * Room queries for the beacon_events table. They give a live newest-first feed, inserts, trimming
 * to a set number of rows, clearing and a row count.
 */
package com.example.ibeaconsample.data.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.ibeaconsample.data.database.entity.BeaconEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {

    /**
     * Room re-emits the whole sorted list after each change to the table, so collectors see
     * inserts, trims and clears without polling.
     */
    @Query("SELECT * FROM beacon_events ORDER BY timestamp DESC")
    fun observeAllEvents(): Flow<List<BeaconEventEntity>>

    /**
     * A row whose id is 0 gets a generated id. A nonzero id that already exists overwrites that
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: BeaconEventEntity)

    // Keeps only the newest keepCount events
    @Query("DELETE FROM beacon_events WHERE id NOT IN (SELECT id FROM beacon_events ORDER BY timestamp DESC LIMIT :keepCount)")
    suspend fun deleteOldEvents(keepCount: Int)

    @Query("DELETE FROM beacon_events")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM beacon_events")
    suspend fun getCount(): Int
}
