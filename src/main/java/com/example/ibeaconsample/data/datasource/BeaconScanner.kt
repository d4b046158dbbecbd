/*
 * Wraps the Android BLE scanner for three jobs: an unfiltered discovery scan exposed as a Flow of
 * BeaconInfo lists, ranging of registered beacons exposed as a Flow of RegisteredBeacon lists, and
 * a PendingIntent scan that delivers results to a BroadcastReceiver. For ranging,
 * ScanFilterFactory builds the filters, and processRangingResults merges each batch of detections
 * into RangedBeaconManager. A one-second timer on the main-looper handler prunes stale detections
 * and lets ExitDetector change states. The flags and the handler are shared across these paths,
 * and setBackgroundMode must be called before startRanging is collected, because the mode is read
 * only once at that point.
 */
package com.example.ibeaconsample.data.datasource

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.example.ibeaconsample.data.datasource.filter.ScanFilterFactory
import com.example.ibeaconsample.data.datasource.ranging.ExitDetector
import com.example.ibeaconsample.data.datasource.ranging.RangedBeaconManager
import com.example.ibeaconsample.domain.model.BeaconInfo
import com.example.ibeaconsample.domain.model.RegisteredBeacon

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * iBeaconのスキャンを管理するクラス
 * 各機能を専門クラスに分離し、このクラスはオーケストレーターとして機能
 */
class BeaconScanner(
    private val context: Context
) {
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter = bluetoothManager.adapter
    /**
     * Null when the device has no Bluetooth adapter; every start method checks this first and
     * gives up.
     */
    internal val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
    
    /**
     * Main-looper handler shared by the exit timer and the background scan cycle;
     * removeCallbacksAndMessages(null) on it clears every pending post at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Read by the exit timer on each tick; cleared by stopRanging or by closing the ranging flow.
     */
    internal var _isRanging = false
    private var _isScanning = false
    /**
     * Read only when startRanging's flow starts collecting, so changing it does not switch an
     * already running ranging session.
     */
    private var _isBackgroundMode = false
    
    // 分離された責任を持つクラス
    private val scanFilterFactory = ScanFilterFactory()
    internal val rangedBeaconManager = RangedBeaconManager()
    internal val exitDetector = ExitDetector()
    
    // Intent-based scanning用のPendingIntent
    private var intentScanPendingIntent: PendingIntent? = null
    /**
     * Guards startIntentBasedScan against starting twice; it is reset only inside
     * stopIntentBasedScan.
     */
    private var isIntentBasedScanActive = false
    
    val rangedBeacons: Flow<List<RegisteredBeacon>> = rangedBeaconManager.rangedBeacons
    
    init {
        Log.d(TAG, "BeaconScanner initialized with separated responsibilities")
    }
    
    companion object {
        private const val TAG = "BeaconScanner"
        internal const val BACKGROUND_SCAN_PERIOD = 1100L  // 1.1秒スキャン
        private const val BACKGROUND_BETWEEN_SCAN_PERIOD = 5000L  // 5秒間隔
        private const val FOREGROUND_SCAN_PERIOD = 1100L  // フォアグラウンドでは連続スキャンなので使用しない
    }
    
    /**
     * すべてのBeaconをスキャン
     */
    fun startScanning(): Flow<List<BeaconInfo>> = callbackFlow {
        // close() without a cause ends the flow normally, so collectors see completion with no
        // emission rather than an error.
        if (bluetoothLeScanner == null) {
            Log.e(TAG, "BluetoothLeScanner not available")
            close()
            return@callbackFlow
        }
        
        // Reflects only this flow: stopScanning resets the flag, but the radio scan stops only
        // when the collector is cancelled and awaitClose runs.
        _isScanning = true
        Log.d(TAG, "Starting scanning for all beacons")
        
        // スキャン結果を蓄積するためのマップ
        val scannedBeacons = mutableMapOf<String, BeaconInfo>()
        
        // スキャン設定
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setReportDelay(0)
            .build()
        
        // スキャンコールバック
        val scanCallback = DiscoveryScanCallback(scannedBeacons, this)
        
        // スキャンを開始
        Log.d(TAG, "Starting BLE scan...")
        // An empty filter list means every nearby advertisement is reported to the callback, not
        // just registered beacons.
        bluetoothLeScanner.startScan(emptyList(), scanSettings, scanCallback)
        
        // Keeps the producer suspended until the collector cancels, then stops the radio scan and
        // drops accumulated results.
        awaitClose {
            bluetoothLeScanner.stopScan(scanCallback)
            _isScanning = false
            scannedBeacons.clear()
            Log.d(TAG, "Stopped scanning")
        }
    }
    
    /**
     * スキャンを停止
     */
    fun stopScanning() {
        _isScanning = false
        Log.d(TAG, "stopScanning called")
    }
    
    /**
     * 登録されたBeaconの距離測定を開始
     */
    fun startRanging(registeredBeacons: List<RegisteredBeacon>): Flow<List<RegisteredBeacon>> = 
        callbackFlow {
        if (bluetoothLeScanner == null) {
            Log.e(TAG, "BluetoothLeScanner not available")
            close()
            return@callbackFlow
        }
        
        _isRanging = true
        Log.d(TAG, "startRanging in ${if (_isBackgroundMode) "background" else "foreground"} mode with ${registeredBeacons.size} beacons")
        
        // 初期化
        rangedBeaconManager.initialize(registeredBeacons)
        // Both helpers get the same list before any scan starts, so no callback can see them
        // uninitialized.
        exitDetector.initialize(registeredBeacons)
        
        // スキャンフィルターを作成
        val scanFilters = scanFilterFactory.createScanFilters(registeredBeacons)
        // Keyed by beacon identifier; written by processRangingResults and pruned by the exit
        // timer.
        val detectedBeacons = mutableMapOf<String, BeaconInfo>()
        // スキャン開始済みフラグ（スキャンサイクルと共有）
        val isScanning = AtomicReference<Boolean?>(false)
        
        // スキャンコールバック
        val scanCallback = RangingScanCallback(
            registeredBeacons,
            detectedBeacons,
            this@BeaconScanner,
            this
        )
        
        if (_isBackgroundMode) {
            // バックグラウンドモード: 定期的なスキャン
            val scanCycle = BackgroundScanCycleRunnable(
                this@BeaconScanner,
                isScanning,
                scanFilters,
                scanCallback
            )
            handler.post(scanCycle)
            Log.d(TAG, "Started periodic ranging scan in background mode")
        } else {
            // フォアグラウンドモード: 連続スキャン
            try {
                // isScanning is set only after startScan returns, so a scan that threw (for
                // example a SecurityException without permission) is never stopped in awaitClose.
                bluetoothLeScanner?.startScan(scanFilters, getScanSettings(), scanCallback)
                isScanning.set(true)
                Log.d(TAG, "Started continuous ranging scan in foreground mode")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start continuous scan: ${e.message}")
                // close() does not leave the block: the exit timer is still posted, and awaitClose
                // then runs its cleanup immediately, removing it again.
                close()
            }
        }
        
        // Exit検出のための定期タイマー
        val exitDetectionRunnable = object : Runnable {
            override fun run() {
                // Once ranging is off, the runnable returns without re-posting itself, ending the
                // loop.
                if (!_isRanging) return
                
                // Example: if getDetectionTimeout() returned 5000 and a beacon was last seen at
                // 10000 ms, it survives at 15000 ms and is removed at 15001 ms.
                val currentTime = System.currentTimeMillis()
                
                // 検出されなくなったbeaconを削除
                detectedBeacons.entries.removeAll { (_, beaconInfo) ->
                    currentTime - beaconInfo.lastSeenTimestamp > exitDetector.getDetectionTimeout()
                }
                
                // ExitDetectorで状態を更新
                val currentBeacons = rangedBeaconManager.getCurrentBeacons()
                val detectedSet = detectedBeacons.keys.toSet()
                val updatedBeacons = exitDetector.processExitDetection(currentBeacons, detectedSet)
                
                // 状態が変更されていたら配信
                if (updatedBeacons != currentBeacons) {
                    // The list equality check means unchanged states are not re-sent every second;
                    // only real exit transitions are pushed.
                    rangedBeaconManager.setBeacons(updatedBeacons)
                    trySend(updatedBeacons)
                }
                
                // 次の1秒後に再度実行
                handler.postDelayed(this, 1000)
            }
        }
        // The first tick runs immediately, and each tick re-posts itself 1000 ms later.
        handler.post(exitDetectionRunnable)
        
        awaitClose {
            if (isScanning.get() == true) {
                try {
                    bluetoothLeScanner?.stopScan(scanCallback)
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping scan: ${e.message}")
                }
            }
            // Removes the exit timer, the background scan cycle and anything else posted on this
            // shared handler.
            handler.removeCallbacksAndMessages(null)
            _isRanging = false
            Log.d(TAG, "Stopped ranging")
        }
    }
    
    /**
     * スキャン設定を取得
     */
    internal fun getScanSettings(): ScanSettings {
        // Balanced power, every matching advertisement reported, and report delay 0 so results
        // arrive one by one instead of batched.
        return ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setReportDelay(0)
            .build()
    }
    
    /**
     * スキャン結果を処理して状態を更新
     */
    internal fun processRangingResults(
        registeredBeacons: List<RegisteredBeacon>,
        scanner: BeaconScanner,
        scope: ProducerScope<List<RegisteredBeacon>>,
        detectedBeaconsMap: MutableMap<String, BeaconInfo>,
        currentDetectedBeacons: List<BeaconInfo>
    ) {
        // Example: registered A and B, batch contains A and C; only A is stored and reported to
        // ExitDetector, and C is ignored.
        val registeredIds = registeredBeacons.map { it.identifier }.toSet()
        val relevantDetectedBeacons = currentDetectedBeacons.filter { it.identifier in registeredIds }
        
        for (beaconInfo in relevantDetectedBeacons) {
            detectedBeaconsMap[beaconInfo.identifier] = beaconInfo
            scanner.exitDetector.onBeaconDetected(beaconInfo.identifier)
        }
        
        val currentBeacons = scanner.rangedBeaconManager.getCurrentBeacons()
        val updatedBeacons = currentBeacons.map { beacon ->
            val beaconInfo = currentDetectedBeacons.firstOrNull { it.identifier == beacon.identifier }
            // With duplicate identifiers in one batch, the first match wins here, while the map
            // above keeps the last one.
            if (beaconInfo != null) {
                // Logs only the OUTSIDE to INSIDE transition, not every repeated detection.
                if (beacon.monitoringState == RegisteredBeacon.MonitoringState.OUTSIDE) {
                    Log.i(TAG, "✓ [${beacon.displayName}] Beacon entered range")
                    Log.i(TAG, "  RSSI: ${beaconInfo.rssi}dBm, Distance: ${String.format("%.2f", beaconInfo.distance)}m")
                }
                beacon.copy(
                    monitoringState = RegisteredBeacon.MonitoringState.INSIDE,
                    lastRangingInfo = beaconInfo
                )
            } else {
                // Beacons missing from this batch keep their state; they are moved out only by the
                // exit timer.
                beacon
            }
        }
        
        scanner.rangedBeaconManager.setBeacons(updatedBeacons)
        // Emits after every batch even if nothing changed; trySend does not throw when the channel
        // is closed, so a late batch is silently dropped.
        scope.trySend(updatedBeacons)
    }
    
    /**
     * 距離測定を停止
     */
    fun stopRanging() {
        // Stops the exit timer and background cycle, but a foreground radio scan keeps running
        // until the ranging flow's collector is cancelled.
        if (_isRanging) {
            _isRanging = false
            handler.removeCallbacksAndMessages(null)
            Log.d(TAG, "stopRanging called")
        }
    }
    
    /**
     * バックグラウンドモードを設定
     */
    fun setBackgroundMode(enabled: Boolean) {
        // Takes effect only for the next startRanging collection.
        _isBackgroundMode = enabled
        Log.d(TAG, "Background mode set to: $enabled")
    }
    
    /**
     * Intent-basedスキャンを開始（Android O+）
     */
    fun startIntentBasedScan(registeredBeacons: List<RegisteredBeacon>, receiverClass: Class<out BroadcastReceiver>): Boolean {
        if (bluetoothLeScanner == null) {
            Log.e(TAG, "BluetoothLeScanner not available")
            return false
        }
        
        // Repeated calls return true without applying the new beacon list or receiver class.
        if (isIntentBasedScanActive) {
            Log.d(TAG, "Intent-based scan already active")
            return true
        }
        
        return try {
            // Beacon用のスキャンフィルターを作成
            val scanFilters = scanFilterFactory.createScanFilters(registeredBeacons)
            
            // スキャン設定
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build()
            
            // BroadcastReceiverを起動するIntentを作成
            val intent = Intent(context, receiverClass)
            
            // PendingIntentを作成（Android 12+では適切なフラグが必要）
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ requires an explicit mutability flag, and the system must add scan
                // results as extras, so the intent has to be mutable.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for the same
            // receiver, which stopScan must be given to match the scan.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
            intentScanPendingIntent = pendingIntent
            
            // スキャンを開始
            val result = bluetoothLeScanner.startScan(scanFilters, scanSettings, pendingIntent)
            
            // The PendingIntent overload of startScan returns 0 on success and an error code
            // otherwise.
            if (result == 0) {
                isIntentBasedScanActive = true
                Log.i(TAG, "✅ Started Intent-based scan (Android O+)")
                true
            } else {
                Log.e(TAG, "❌ Failed to start Intent-based scan. Error code: $result")
                false
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException starting Intent-based scan", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error starting Intent-based scan", e)
            false
        }
    }
    
    /**
     * Intent-basedスキャンを停止
     */
    fun stopIntentBasedScan() {
        if (!isIntentBasedScanActive) {
            return
        }
        
        try {
            // The active flag is cleared only after stopScan returns without throwing, so after an
            // error a later call retries.
            intentScanPendingIntent?.let { pendingIntent ->
                bluetoothLeScanner?.stopScan(pendingIntent)
                isIntentBasedScanActive = false
                Log.i(TAG, "Stopped Intent-based scan")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Intent-based scan", e)
        }
    }
    
    /**
     * スキャン状態を取得
     */
    fun isScanningActive(): Boolean = _isScanning
    
    /**
     * 距離測定状態を取得
     */
    fun isRangingActive(): Boolean = _isRanging
    
    /**
     * Intent-basedスキャンがアクティブかどうかを取得
     */
    fun isIntentScanActive(): Boolean = isIntentBasedScanActive
    
    /**
     * RangedBeaconManagerのメソッドを公開
     */
    fun updateRangedBeacon(beacon: RegisteredBeacon) {
        // These delegates edit the same list that processRangingResults reads and overwrites, so
        // manual changes are merged into the next batch update.
        rangedBeaconManager.updateBeacon(beacon)
    }
    
    fun removeRangedBeacon(identifier: String) {
        rangedBeaconManager.removeBeacon(identifier)
    }
    
    fun updateRangedBeacons(beacons: List<RegisteredBeacon>) {
        rangedBeaconManager.updateBeacons(beacons)
    }
    
    fun clearRangedBeacons() {
        rangedBeaconManager.clear()
    }
    
    /**
     * Leaves the list itself in place; only stored ranging data is reset by the manager.
     */
    fun clearAllRangingInfo() {
        rangedBeaconManager.clearAllRangingInfo()
    }
}
