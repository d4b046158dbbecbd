/*
 * Handles a notification click by bringing MainActivity forward, but only when the app is not
 * already in the foreground. The receiver ignores every action except its own click constant. The
 * foreground test depends on the SDK level: Android 10+ looks for a foreground-importance process
 * named after the package, and older versions compare the package of the top task's top activity.
 */
package com.example.ibeaconsample.presentation.receiver

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.example.ibeaconsample.MainActivity

/**
 * 알림 클릭 처리 BroadcastReceiver
 * - 앱이 Foreground에 있으면 처리 없음
 * - 앱이 백그라운드에 있으면 Foreground로 전환
 */
class NotificationActionReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "NotificationActionReceiver"
        /**
         * Public so the click intent can be built with this exact action.
         */
        const val ACTION_NOTIFICATION_CLICKED = "com.example.ibeaconsample.NOTIFICATION_CLICKED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_NOTIFICATION_CLICKED) {
            return
        }

        Log.d(TAG, "Notification clicked")

        if (isAppInForeground(context)) {
            Log.d(TAG, "App is in foreground, doing nothing")
            return
        }

        Log.d(TAG, "App is not in foreground, launching MainActivity")
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP reuses
            // MainActivity if it is already at the top of its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        context.startActivity(launchIntent)
    }

    /**
     * 앱이 Foreground에 있는지 확인
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null process list counts as not foreground, so the activity is launched.
            val runningProcesses = activityManager.runningAppProcesses ?: return false
            val packageName = context.packageName
            // Only a process whose name equals the package name counts, and only at
            // IMPORTANCE_FOREGROUND.
            return runningProcesses.any { processInfo ->
                processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        processInfo.processName == packageName
            }
        } else {
            val tasks = @Suppress("DEPRECATION")
            // Asks for at most one task, the most recent one.
            activityManager.getRunningTasks(1)
            if (tasks.isNotEmpty()) {
                val topActivity = tasks[0].topActivity
                // A null top activity compares unequal and returns false.
                return topActivity?.packageName == context.packageName
            }
            return false
        }
    }
}
