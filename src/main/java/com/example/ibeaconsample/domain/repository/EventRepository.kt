/*
 * Defines suspend-based storage for beacon events, read back through a Flow that emits whole lists
 * rather than single events.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.BeaconEvent
import kotlinx.coroutines.flow.Flow

// イベントリポジトリインターフェース
interface EventRepository {
    fun observeEvents(): Flow<List<BeaconEvent>>
    suspend fun addEvent(event: BeaconEvent)
    suspend fun clearAllEvents()
    suspend fun getEventCount(): Int
    
    // 最新N件のみを保持するクリーンアップ機能
    suspend fun deleteOldEvents(keepCount: Int = 100)
}
