/*
 * Declares a suspending beacon-list fetch whose failure comes back inside Result.
 */
package com.example.ibeaconsample.domain.repository

import com.example.ibeaconsample.domain.model.RegisteredBeacon

// ビーコンAPI関連のリポジトリインターフェース
interface BeaconApiRepository {
    suspend fun fetchBeaconList(): Result<List<RegisteredBeacon>>
}
