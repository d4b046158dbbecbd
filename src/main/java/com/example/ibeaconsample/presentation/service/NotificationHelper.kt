/*
 * Builds and posts this app's beacon notifications through one shared NotificationManager.
 * Construction registers two channels: a low-importance one for the ongoing service notification
 * and a high-importance one for beacon alerts. The service notification is either a plain
 * monitoring count or the closest beacon's distance and signal, and is always posted under
 * NOTIFICATION_ID_SERVICE so each update replaces it. The closest-beacon, periodic-report and
 * no-beacon alerts are shown only when BeaconConfiguration.isDevMode() is true and the
 * "notification_enabled" preference is not false. They get time-derived ids so they pile up until
 * cancelAllBeaconNotifications removes them by channel.
 */
package com.example.ibeaconsample.presentation.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.R
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.domain.model.RegisteredBeacon
import com.example.ibeaconsample.presentation.receiver.NotificationActionReceiver
import com.example.ibeaconsample.presentation.receiver.RestartReceiver

/**
 * 알림 관리를 담당하는 헬퍼 클래스
 * 다양한 종류의 알림 생성 및 관리
 */
class NotificationHelper(private val context: Context) {
    
    /**
     * Public, and shared by init, every posting method and the channel-based cancel.
     */
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Read on every alert call rather than cached, so a changed dev setting applies to the next
     * alert without recreating this helper.
     */
    private val devSettingsPrefs: SharedPreferences = 
        context.getSharedPreferences(DEV_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
    
    companion object {
        private const val TAG = "NotificationHelper"
        private const val CHANNEL_ID_SERVICE = "beacon_monitoring_service"
        private const val CHANNEL_ID_BEACON = "beacon_detection"
        // Public so code outside this class can use the same id; anything posted under it is
        // replaced by updateServiceNotificationWithClosestBeacon.
        const val NOTIFICATION_ID_SERVICE = 1001
        private const val NOTIFICATION_ID_NO_BEACON = 4000
        // Both service builders pass this code with an identical RestartReceiver intent, so they
        // resolve to one shared PendingIntent.
        private const val REQUEST_CODE_DELETE_INTENT = 5001
        private const val NOTIFICATION_ID_CLOSEST_BEACON = 3000
        private const val KEY_NOTIFICATION_ENABLED = "notification_enabled"
        private const val DEV_SETTINGS_PREFS_NAME = "dev_settings"
    }
    
    /**
     * Runs during construction, so both channel ids exist before any builder below posts to them.
     */
    init {
        createNotificationChannels()
    }
    
    /**
     * 개발자 설정에서 알림이 활성화되어 있는지 확인
     */
    private fun isNotificationEnabledInDevSettings(): Boolean {
        // A missing key counts as enabled, so alerts show until the preference is explicitly set
        // to false.
        return devSettingsPrefs.getBoolean(KEY_NOTIFICATION_ENABLED, true)
    }
    
    /**
     * 알림 채널 생성 (API 26+)
     */
    private fun createNotificationChannels() {
        // 서비스용 채널 (낮은 중요도)
        val serviceChannel = NotificationChannel(
            CHANNEL_ID_SERVICE,
            "비콘 모니터링 서비스",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "비콘 모니터링이 실행 중입니다"
            // No launcher badge for the ongoing service notification.
            setShowBadge(false)
        }
        
        // 비콘 감지용 채널 (높은 중요도)
        val beaconChannel = NotificationChannel(
            CHANNEL_ID_BEACON,
            "비콘 감지 알림",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "등록된 비콘이 감지되었을 때 알림을 표시합니다"
            enableVibration(true)
            // Vibration and lights apply only when the channel is first created; after that the
            // user controls them.
            enableLights(true)
        }
        
        // Registering an id that already exists updates only its name and description, not its
        // importance or behaviour, so edits to those settings above do not reach installs that
        // already have the channel.
        notificationManager.createNotificationChannel(serviceChannel)
        notificationManager.createNotificationChannel(beaconChannel)
    }
    
    /**
     * 서비스 실행 중 알림 생성
     */
    fun createServiceNotification(monitoringCount: Int): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK plus CLEAR_TASK discards the app's existing task, so a tap always opens a
            // fresh MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        // Request code 0 with the same MainActivity intent in both service builders, so
        // FLAG_UPDATE_CURRENT updates one shared PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // 알림 삭제 인텐트 (알림이 스와이프로 삭제될 때 서비스 재시작)
        val deleteIntent = Intent(context, RestartReceiver::class.java)
        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DELETE_INTENT,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Ongoing keeps the notification from being dismissed like a normal alert; PRIORITY_LOW
        // matters only below API 26, where channels do not exist.
        return NotificationCompat.Builder(context, CHANNEL_ID_SERVICE)
            .setContentTitle("비콘 모니터링 중")
            .setContentText("${monitoringCount}개의 비콘을 모니터링하고 있습니다")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
    
    /**
     * 가장 가까운 비콘 정보를 포함한 서비스 실행 중 알림 생성
     */
    fun createServiceNotificationWithClosestBeacon(
        monitoringCount: Int, 
        closestBeacon: RegisteredBeacon?
    ): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // 알림 삭제 인텐트 (알림이 스와이프로 삭제될 때 서비스 재시작)
        val deleteIntent = Intent(context, RestartReceiver::class.java)
        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DELETE_INTENT,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // 알림 내용 구성
        val contentTitle: String
        val contentText: String
        
        // Three outcomes: no beacon gives the searching text; a beacon with ranging info gives
        // distance and signal; a beacon without ranging info falls back to the monitoring count.
        if (closestBeacon != null) {
            // 가장 가까운 비콘이 있는 경우
            val distance = closestBeacon.lastRangingInfo?.let { info ->
                String.format("%.1fm", info.distance)
            } ?: ""
            
            // Both strings derive from the same lastRangingInfo, so they are either both empty or
            // both filled.
            val rssi = closestBeacon.lastRangingInfo?.let { info ->
                "${info.rssi}dBm"
            } ?: ""
            
            contentTitle = "비콘 탐색 - ${closestBeacon.displayName}"
            // Example: distance 2.345 and rssi -67 give "거리: 2.3m | 신호: -67dBm"; %.1f uses the
            // default locale, so some devices show a comma as the decimal separator.
            contentText = if (distance.isNotEmpty() && rssi.isNotEmpty()) {
                "거리: ${distance} | 신호: ${rssi}"
            } else {
                "${monitoringCount}개의 비콘을 모니터링하고 있습니다"
            }
        } else {
            // 가장 가까운 비콘이 없는 경우
            contentTitle = "비콘 탐색 중..."
            // monitoringCount is not used when no closest beacon is given.
            contentText = "주변에서 등록된 비콘을 찾고 있습니다"
        }
        
        return NotificationCompat.Builder(context, CHANNEL_ID_SERVICE)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
    
    /**
     * 가장 가까운 비콘 정보를 포함한 서비스 알림 업데이트
     */
    fun updateServiceNotificationWithClosestBeacon(monitoringCount: Int, closestBeacon: RegisteredBeacon?) {
        // The whole notification is rebuilt each time; notify with the fixed service id replaces
        // the shown one instead of adding another.
        val notification = createServiceNotificationWithClosestBeacon(monitoringCount, closestBeacon)
        notificationManager.notify(NOTIFICATION_ID_SERVICE, notification)
    }
    
    /**
     * 본인과 가장 가까운 비콘이 변경되었을 때 새로운 알림 표시
     * 상용 모드에서는 비활성화됨
     */
    fun showClosestBeaconChangedNotification(beacon: RegisteredBeacon) {
        // 상용 모드에서는 알림 비활성화
        if (!BeaconConfiguration.isDevMode()) {
            // The mode check comes before the preference check, so in production the preference is
            // never read.
            Log.d(TAG, "Prod mode: Closest beacon notification disabled")
            return
        }
        
        // 개발자 설정에서 알림이 활성화되어 있지 않으면 표시하지 않음
        if (!isNotificationEnabledInDevSettings()) {
            Log.d(TAG, "Dev settings: Notification disabled by user")
            return
        }
        
        // Taps go as a broadcast to NotificationActionReceiver instead of opening an activity.
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = "com.example.ibeaconsample.NOTIFICATION_CLICKED"
        }
        
        // Request code 3000 with this same intent is also used by showPeriodicReportNotification,
        // so both alerts share one PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID_CLOSEST_BEACON,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Two decimals here, unlike the service text; a missing reading shows "Unknown" for
        // distance and 0 for RSSI, so the text reads "0dBm".
        val distance = beacon.lastRangingInfo?.distance?.let { String.format("%.2f", it) } ?: "Unknown"
        val rssi = beacon.lastRangingInfo?.rssi ?: 0
        
        // The expanded text shows only the first 8 characters of the UUID, followed by "...".
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_BEACON)
            .setContentTitle("가장 가까운 비콘 변경됨")
            .setContentText("${beacon.displayName} (거리: ${distance}m)")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("가장 가까운 비콘: ${beacon.displayName}\n거리: ${distance}m\nRSSI: ${rssi}dBm\nUUID: ${beacon.uuid.take(8)}...\nMajor: ${beacon.major}, Minor: ${beacon.minor}")
            )
            .build()
        
        // Example: a clock ending in 123456 ms gives 3456, so the id is 6456; ids span 3000 to
        // 12999 and repeat every 10000 ms, and an alert landing on an id still shown replaces that
        // alert.
        val uniqueId = NOTIFICATION_ID_CLOSEST_BEACON + (System.currentTimeMillis() % 10000).toInt()
        notificationManager.notify(uniqueId, notification)
    }
    
    /**
     * 10초 주기로 위치 리포트 알림 표시
     * 상용 모드에서는 비활성화됨
     */
    fun showPeriodicReportNotification(beacon: RegisteredBeacon) {
        // 상용 모드에서는 알림 비활성화
        if (!BeaconConfiguration.isDevMode()) {
            // Unlike the other two alerts, this exit in production mode writes no log.
            return
        }
        
        // 개발자 설정에서 알림이 활성화되어 있지 않으면 표시하지 않음
        if (!isNotificationEnabledInDevSettings()) {
            Log.d(TAG, "Dev settings: Periodic report notification disabled by user")
            return
        }
        
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = "com.example.ibeaconsample.NOTIFICATION_CLICKED"
        }
        
        // Same request code and intent as the closest-beacon alert, so this resolves to the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID_CLOSEST_BEACON,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val distance = beacon.lastRangingInfo?.distance?.let { String.format("%.2f", it) } ?: "Unknown"
        val rssi = beacon.lastRangingInfo?.rssi ?: 0
        
        // Default priority with no category or sound defaults; below API 26 this makes it quieter
        // than the other alerts, while on API 26+ the high-importance channel decides.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_BEACON)
            .setContentTitle("10초 주기 위치 리포트")
            .setContentText("${beacon.displayName} (거리: ${distance}m)")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("비콘: ${beacon.displayName}\n거리: ${distance}m\nRSSI: ${rssi}dBm")
            )
            .build()
        
        val uniqueId = NOTIFICATION_ID_CLOSEST_BEACON + (System.currentTimeMillis() % 10000).toInt()
        notificationManager.notify(uniqueId, notification)
    }
    
    /**
     * 비콘이 감지되지 않을 때 알림 표시
     * 상용 모드에서는 비활성화됨
     */
    fun showNoBeaconNotification() {
        // 상용 모드에서는 알림 비활성화
        if (!BeaconConfiguration.isDevMode()) {
            Log.d(TAG, "Prod mode: No beacon notification disabled")
            return
        }
        
        // 개발자 설정에서 알림이 활성화되어 있지 않으면 표시하지 않음
        if (!isNotificationEnabledInDevSettings()) {
            Log.d(TAG, "Dev settings: No beacon notification disabled by user")
            return
        }
        
        val intent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = "com.example.ibeaconsample.NOTIFICATION_CLICKED"
        }
        
        // Request code 4000 gives this alert a PendingIntent separate from the 3000 one used by
        // the other two alerts.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID_NO_BEACON,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_BEACON)
            .setContentTitle("비콘 감지 안 됨")
            .setContentText("비콘이 감지되지 않았습니다.")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        
        // Same time-based scheme as the other alerts, giving ids from 4000 to 13999.
        val uniqueId = NOTIFICATION_ID_NO_BEACON + (System.currentTimeMillis() % 10000).toInt()
        notificationManager.notify(uniqueId, notification)
    }
    
    /**
     * 모든 비콘 알림 취소
     */
    fun cancelAllBeaconNotifications() {
        // activeNotifications lists this app's notifications still on screen; filtering by channel
        // removes every beacon alert whatever its time-derived id, while the service-channel
        // notification stays.
        for (active in notificationManager.activeNotifications) {
            if (active.notification.channelId == CHANNEL_ID_BEACON) notificationManager.cancel(active.id)
        }
    }
}
