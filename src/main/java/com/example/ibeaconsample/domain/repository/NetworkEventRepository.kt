/*
 * Declares an observable store of network events with suspending add, clear, count and pruning
 * operations.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.NetworkEvent
import kotlinx.coroutines.flow.Flow

// ネットワークイベントリポジトリインターフェース
interface NetworkEventRepository {
    fun observeEvents(): Flow<List<NetworkEvent>>
    suspend fun addEvent(event: NetworkEvent)
    suspend fun clearAllEvents()
    suspend fun getEventCount(): Int
    
    // 最新N件のみを保持するクリーンアップ機能
    suspend fun deleteOldEvents(keepCount: Int = 100)
}
