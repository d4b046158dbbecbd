/*
 * Declares the beacon contract: scanning and ranging each start by returning a Flow and stop
 * through a suspending call, beside registration of beacons, a separate store of ranged beacons,
 * and an intent-based scan driven by a BroadcastReceiver class.
 */
package com.example.ibeaconsample.domain.repository

import android.content.BroadcastReceiver
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import kotlinx.coroutines.flow.Flow

// ビーコン管理リポジトリインターフェース
interface BeaconRepository {
    // スキャン関連
    fun startScanning(): Flow<List<BeaconInfo>>
    suspend fun stopScanning()
    fun isScanningActive(): Boolean
    
    // レンジング関連
    fun startRanging(): Flow<List<RegisteredBeacon>>
    suspend fun stopRanging()
    fun isRangingActive(): Boolean
    
    // 登録済みビーコン管理
    fun getRegisteredBeacons(): Flow<List<RegisteredBeacon>>
    /**
     * Non-suspending snapshot counterpart of the getRegisteredBeacons Flow.
     */
    fun getRegisteredBeaconsSync(): List<RegisteredBeacon>
    /**
     * Alias defaults to empty, which RegisteredBeacon.displayName replaces with the Beacon
     * (major:minor) label.
     */
    suspend fun registerBeacon(beaconInfo: BeaconInfo, alias: String = "")
    suspend fun unregisterBeacon(identifier: String)
    fun updateBeacon(beacon: RegisteredBeacon)

    fun observeRangedBeacons(): Flow<List<RegisteredBeacon>>

    fun updateRangedBeacons(beacons: List<RegisteredBeacon>)

    fun clearRangedBeacons()

    fun initializeRangedBeacon(beacon: RegisteredBeacon)

    fun clearAllRangingInfo()


    // Intent-based スキャン用のメソッド
    fun startIntentBasedScan(receiverClass: Class<out BroadcastReceiver>): Boolean
    fun stopIntentBasedScan()
    fun restartIntentBasedScan(): Boolean
}
