/*
 * Handles wake-up broadcasts for beacon monitoring: a boot broadcast is only logged, and any other
 * intent is processed only when it carries a batch of BLE scan results. The batch is checked
 * against the monitoring flag in shared preferences, the user's registration and the registered
 * beacon list, then parsed and filtered down to registered beacons. The matches go to the
 * closest-beacon detector, which decides whether to send an immediate location report on a change
 * or a periodic one; reports run in IO coroutines and save or clear the detector's state based on
 * the result. Every matched beacon is then marked INSIDE, first entries are logged as events, and
 * the monitoring service is woken when permissions allow.
 */
package com.example.ibeaconsample.presentation.receiver

import android.Manifest
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.presentation.service.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BeaconWakeUpReceiver : BroadcastReceiver() {

    /**
     * The boot action only logs. Any other action is processed only if the scan-result list extra
     * is present, so intents without it are silently ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "android.intent.action.BOOT_COMPLETED" -> {
                Log.i(TAG, "Device boot detected in wake-up receiver")
            }
            else -> {
                // 스캔 결과 처리
                if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
                    processScanResults(context, intent)
                }
            }
        }
    }

    /**
     * Each early return below ends the whole pass, so no ranged-beacon update and no service start
     * happen. The checks run in this order: monitoring flag, user registration, non-empty scan
     * list, registered beacons, parsed results.
     */
    private fun processScanResults(context: Context, intent: Intent) {
        // 앱의 모니터링 상태 확인
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default is false, so every batch is dropped until monitoring has been explicitly
        // enabled under this key.
        val isMonitoringEnabled = prefs.getBoolean(KEY_MONITORING_ENABLED, false)

        if (!isMonitoringEnabled) {
            Log.d(TAG, "Monitoring is disabled, ignoring scan results")
            return
        }

        // 사용자 등록 상태 확인 - 등록되지 않았다면 비콘 처리하지 않음
        val secureStorage = AppModule.provideSecureStorage(context)
        if (!secureStorage.hasUserRegistration()) {
            Log.d(TAG, "User not registered, skipping beacon processing")
            return
        }

        val callbackType = intent.getIntExtra(
            BluetoothLeScanner.EXTRA_CALLBACK_TYPE,
            -1
        )
        
        // API 33 and later use the typed overload; older releases fall back to the deprecated
        // untyped call. Either call can return null, which the next check treats like an empty
        // list.
        val scanResults = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }

        if (!scanResults.isNullOrEmpty()) {
            // UseCase와 Detector를 통해 비콘 처리
            val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(context)
            val parseBeaconUseCase = AppModule.provideParseBeaconUseCase()
            val logEventUseCase = AppModule.provideLogEventUseCase(context)
            
            // 등록된 비콘 목록 가져오기
            val registeredBeacons = monitorBeaconsUseCase.getRegisteredBeacons()

            
            // 등록된 비콘이 없으면 처리하지 않음
            if (registeredBeacons.isEmpty()) {
                // This returns before any parsing, so scans with no registered beacons cost
                // nothing beyond the preference and storage lookups.
                Log.d(TAG, "No registered beacons to match against")
                return
            }
            
            // ScanResult를 BeaconInfo로 파싱 (domain 모델 사용)
            val beaconInfos = parseBeaconUseCase.parseAll(scanResults)
            
            // If nothing in the batch parses as a beacon, the detector, notification and
            // ranged-state steps are all skipped.
            if (beaconInfos.isNotEmpty()) {
                // 등록된 비콘과 매칭만 필터링
                val matchedBeacons = beaconInfos.filter { beaconInfo ->
                    registeredBeacons.any { it.identifier == beaconInfo.identifier }
                }

                // 등록된 비콘만 감지되었는지 로그
                if (matchedBeacons.isEmpty()) {
                    // The code only logs here and does not return. With no matches, the detector
                    // block is skipped, and the ranged list below also comes out empty because it
                    // keeps only registered identifiers.
                    Log.d(TAG, "No registered beacons detected in this scan result")
                }



                // 매칭된 비콘 정보 로그 출력
                for (beaconInfo in matchedBeacons) {
                    Log.i(TAG, "🔍 Scanned Beacon:")
                    Log.i(TAG, "  UUID: ${beaconInfo.uuid}")
                    Log.i(TAG, "  Major: ${beaconInfo.major}, Minor: ${beaconInfo.minor}")
                    // The distance is formatted to two decimals with the default locale, e.g.
                    // 1.236 becomes "1.24".
                    Log.i(TAG, "  RSSI: ${beaconInfo.rssi}dBm, Distance: ${String.format("%.2f", beaconInfo.distance)}m")
                }

                // ClosestBeaconDetector가 매칭된 비콘으로부터 가장 가까운 비콘 판단
                val closestBeaconDetector = AppModule.provideClosestBeaconDetector(context)
                val sendLocationReportUseCase = AppModule.provideSendLocationReportUseCase(context)

                // The detector calls run in a fixed order: onBeaconDetected, then
                // processRangingResult, then findClosestBeacon, then checkAndNotify. The map
                // passed to checkAndNotify keeps the last result per identifier when one beacon
                // appears more than once in the batch.
                if (matchedBeacons.isNotEmpty()) {
                    // 비콘 감지를 Detector에 알림
                    closestBeaconDetector.onBeaconDetected()

                    // 매칭된 비콘을 Detector에 전달
                    closestBeaconDetector.processRangingResult(matchedBeacons)

                    // 식별자별 비콘 맵 구성
                    val beaconsByIdentifier = matchedBeacons.associateBy { it.identifier }
                    
                    // 가장 가까운 비콘 판단
                    val closestBeacon = closestBeaconDetector.findClosestBeacon(matchedBeacons)
                    
                    // A null closest beacon skips notifications and reports for this pass, but the
                    // ranged-state update below still runs.
                    if (closestBeacon != null) {
                        // 비콘 변경 확인 - 식별자별 비콘 맵과 함께 전달
                        val beaconChanged = closestBeaconDetector.checkAndNotify(closestBeacon, beaconsByIdentifier)

                        // 등록된 비콘 중 가장 가까운 비콘 찾기
                        registeredBeacons.find { 
                            // The closest beacon is paired with its registration record so
                            // notifications show the registered entry carrying the freshly ranged
                            // info in lastRangingInfo.
                            it.identifier == closestBeacon.identifier
                        }?.let { closestRegisteredBeacon ->
                            val updatedBeacon = closestRegisteredBeacon.copy(
                                lastRangingInfo = closestBeacon
                            )

                            // The service notification is refreshed on every pass with a closest
                            // beacon, whether or not it changed. The count shown is the number of
                            // registered beacons, not the number matched.
                            val notificationHelper = NotificationHelper(context)

                            // 포그라운드 서비스 알림을 가장 가까운 비콘 정보로 업데이트
                            notificationHelper.updateServiceNotificationWithClosestBeacon(registeredBeacons.size, updatedBeacon)
                            
                            // 비콘이 변경되었을 때만 알림 표시 및 위치 리포트 전송
                            if (beaconChanged) {
                                // In the change branch, the periodic timer is reset before any
                                // report is attempted, so a change always restarts the periodic
                                // interval, even when the API is off or the send later fails.
                                Log.i(TAG, "🎯 가장 가까운 비콘 변경됨 - 위치 리포트 전송")
                                
                                // 비콘이 변경되었을 때만 알림 표시
                                notificationHelper.showClosestBeaconChangedNotification(updatedBeacon)
                                Log.i(TAG, "🔔 비콘 변경 알림 표시: ${updatedBeacon.displayName}")

                                // 주기적 보고 타이머 리셋 (비콘 변경 시) - API 호출 여부와 관계없이 항상 리셋
                                closestBeaconDetector.resetPeriodicTimer()

                                // 위치 리포트 전송 - 상태는 실제 전송 성공 후에만 업데이트
                                if (!isApiEnabledInDevSettings(context)) {
                                    // With the API turned off, the current beacon is saved right
                                    // away, so the detector keeps local state without any network
                                    // call.
                                    Log.d(TAG, "Dev settings: API disabled by user, skipping location report")
                                    // API가 비활성화되어도 로컬 상태는 업데이트
                                    closestBeaconDetector.saveCurrentBeacon()
                                } else {
                                    // Location report 전송을 백그라운드에서 수행 (브로드캐스트 리시버에서 안전하게 suspend 함수 실행)
                                    CoroutineScope(Dispatchers.IO).launch {
                                        // The coroutine runs in a fresh scope that nothing waits
                                        // on, so onReceive carries on and returns while the report
                                        // may still be in flight.
                                        try {
                                            val locationReportResult = sendLocationReportUseCase(closestBeacon)
                                            // A Result is either a success or a failure, so
                                            // exactly one branch runs: success saves the
                                            // detector's current beacon, and failure clears it.
                                            if (locationReportResult.isSuccess) {
                                                Log.i(TAG, "✅ 위치 리포트 전송 성공: ${closestBeacon.displayName}")
                                                // 실제 전송 성공 후에만 현재 비콘 정보 저장
                                                closestBeaconDetector.saveCurrentBeacon()
                                            }
                                            locationReportResult.exceptionOrNull()?.let { error ->
                                                Log.e(TAG, "❌ 위치 리포트 전송 실패: ${error.message}")
                                                // 전송 실패 시 현재 비콘 정보 초기화
                                                closestBeaconDetector.clearCurrentBeacon()
                                            }
                                        } catch (e: Exception) {
                                            // A thrown exception is handled like a failed Result
                                            // and also clears the detector's current beacon.
                                            Log.e(TAG, "❌ 위치 리포트 전송 오류", e)
                                            // 전송 실패 시 현재 비콘 정보 초기화
                                            closestBeaconDetector.clearCurrentBeacon()
                                        }
                                    }
                                }
                            } else {
                                // 주기적 보고 체크 (비콘 변경이 없을 때만)
                                val beaconForPeriodicReport = closestBeaconDetector.checkPeriodicReport(matchedBeacons)
                                // The periodic check runs only when the closest beacon did not
                                // change. A null result means no periodic report is due on this
                                // pass.
                                if (beaconForPeriodicReport != null) {
                                    Log.i(TAG, "📊 10초 주기 API 호출: ${beaconForPeriodicReport.displayName}")

                                    // 개발 모드일 때만 10초 주기 API 알림 표시
                                    if (BeaconConfiguration.isDevMode()) {
                                        // The periodic notification appears only in dev mode,
                                        // while the report itself goes out in any mode if the API
                                        // is enabled.
                                        registeredBeacons.find {
                                            it.identifier == beaconForPeriodicReport.identifier
                                        }?.let { periodicBeacon ->
                                            val updatedPeriodicBeacon = periodicBeacon.copy(
                                                lastRangingInfo = beaconForPeriodicReport
                                            )
                                            notificationHelper.showPeriodicReportNotification(updatedPeriodicBeacon)
                                            Log.i(TAG, "🔔 10초 주기 API 알림 표시: ${updatedPeriodicBeacon.displayName}")
                                        }
                                    }

                                    // 10초 주기 위치 리포트 전송 - 상태는 실제 전송 성공 후에만 업데이트
                                    if (!isApiEnabledInDevSettings(context)) {
                                        // Unlike the change branch, a disabled API here neither
                                        // saves nor clears detector state.
                                        Log.d(TAG, "Dev settings: API disabled by user, skipping periodic report")
                                    } else {
                                        // Location report 전송을 백그라운드에서 수행 (브로드캐스트 리시버에서 안전하게 suspend 함수 실행)
                                        CoroutineScope(Dispatchers.IO).launch {
                                            try {
                                                val locationReportResult = sendLocationReportUseCase(beaconForPeriodicReport)
                                                // On the periodic path, success saves the current
                                                // beacon, but a failure or exception is only logged
                                                // and leaves detector state as it was.
                                                if (locationReportResult.isSuccess) {
                                                    Log.i(TAG, "✅ 10초 주기 위치 리포트 전송 성공")
                                                    // 주기적 전송 성공 시 beacon info 저장
                                                    closestBeaconDetector.saveCurrentBeacon()
                                                }
                                                locationReportResult.exceptionOrNull()?.let { error ->
                                                    Log.e(TAG, "❌ 10초 주기 위치 리포트 전송 실패: ${error.message}")
                                                }
                                            } catch (e: Exception) {
                                                Log.e(TAG, "❌ 10초 주기 위치 리포트 전송 오류", e)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // RangedBeacon 정보를 업데이트하기 위해 BeaconInfo를 RegisteredBeacon으로 변환
                val currentRanged = runBlocking { AppModule.provideRangeBeaconsUseCase(context).observeRangedBeacons().first() }
                // runBlocking holds the broadcast thread until the ranged-beacons flow emits its
                // first value. That snapshot is the reference for entry detection. The list is
                // built from beaconInfos, but mapNotNull keeps only registered identifiers, so it
                // holds the same beacons as matchedBeacons.
                val rangedBeacons = beaconInfos.mapNotNull { beaconInfo ->
                    registeredBeacons.find { it.identifier == beaconInfo.identifier }?.let { registeredBeacon ->
                        // 진입 상태로 변경
                        val isNewEntry = currentRanged.find { it.identifier == registeredBeacon.identifier }?.monitoringState != com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState.INSIDE
                        val updatedBeacon = registeredBeacon.copy(
                            monitoringState = com.example.ibeaconsample.domain.model.RegisteredBeacon.MonitoringState.INSIDE,
                            lastRangingInfo = beaconInfo
                        )

                        // A beacon missing from the snapshot gives a null state, which is not
                        // INSIDE, so it counts as a new entry just like one recorded in another
                        // state.
                        if (isNewEntry) {
                            // The entry event runs as the body of its own IO coroutine and is not
                            // awaited, so recording it never delays the ranged update below.
                            Log.i(TAG, "✓ [${registeredBeacon.displayName}] Beacon entered range")
                            // 진입 이벤트 기록
                            CoroutineScope(Dispatchers.IO).launch(
                                block = BeaconEnteredEventLogger(logEventUseCase, registeredBeacon)
                            )
                        }
                        updatedBeacon
                    }
                }

                // The service is started only when at least one registered beacon was ranged in
                // this batch.
                if (rangedBeacons.isNotEmpty()) {
                    // 감지된 RangedBeacon 정보 업데이트
                    monitorBeaconsUseCase.updateRangedBeacons(rangedBeacons)
                    Log.d(TAG, "✅ Updated ${rangedBeacons.size} ranged beacons")

                    // 비콘 감지 시에만 서비스에 BEACON_DETECTED 액션 전달
                    if (hasRequiredPermissions(context)) {
                        val serviceIntent = Intent(context, BeaconMonitoringService::class.java)
                        serviceIntent.action = "com.example.ibeaconsample.BEACON_DETECTED"
                        // startForegroundService requires the service to call startForeground
                        // shortly after it starts, or the system stops it.
                        context.startForegroundService(serviceIntent)
                    } else {
                        Log.w(TAG, "Required permissions not granted, not sending BEACON_DETECTED to service")
                    }

                }
            }
        }
    }

    private fun hasLocationPermission(context: Context): Boolean {
        // Only fine location is checked; coarse location alone does not count as granted.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBluetoothPermission(context: Context): Boolean {
        // Below API 31, the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions do not exist,
        // so the check passes. From API 31 on, both must be granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun isBatteryOptimizationDisabled(context: Context): Boolean {
        // If the power service cannot be obtained as a PowerManager, the result is false, which
        // blocks the service start.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    /**
     * All three checks must pass. Without a battery-optimization exemption, the service is not
     * started even if every permission is granted.
     */
    private fun hasRequiredPermissions(context: Context): Boolean {
        return hasLocationPermission(context) &&
               hasBluetoothPermission(context) &&
               isBatteryOptimizationDisabled(context)
    }

    companion object {
        private const val TAG = "BeaconWakeUpReceiver"
        /**
         * These preference file names and keys have to match the values written by whatever code
         * sets monitoring and dev options, or the reads fall back to their defaults.
         */
        private const val PREFS_NAME = "beacon_monitoring_prefs"
        private const val DEV_SETTINGS_PREFS_NAME = "dev_settings"
        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
        private const val KEY_API_ENABLED = "api_enabled"
    }

    private fun isApiEnabledInDevSettings(context: Context): Boolean {
        val devSettingsPrefs = context.getSharedPreferences(DEV_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
        // The default is true, so location reports are sent unless the dev setting has been
        // explicitly switched off.
        return devSettingsPrefs.getBoolean(KEY_API_ENABLED, true)
    }
}
