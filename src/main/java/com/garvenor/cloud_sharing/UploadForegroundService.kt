/*
 * Runs a foreground service that shows the upload status in an ongoing, low-importance
 * notification while uploads run. Callers use start to begin or update the status and stop to end
 * it. Each start rebuilds the notification under the same id, so the newest status replaces the
 * old text. The service is not bound, and START_NOT_STICKY keeps the system from restarting it
 * after it is killed.
 */
package com.garvenor.cloud_sharing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps the app alive while uploads run, with an ongoing notification showing the upload status.
 */
class UploadForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the default text, and so does a null
        // status passed to start.
        val status = intent?.getStringExtra(EXTRA_STATUS) ?: DEFAULT_STATUS
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Upload", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("cloud_sharing")
            .setContentText(status)
            .setOngoing(true)
            .build()
        // Calling startForeground again with the same id replaces the notification's text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the notification along with the service, so no stale status is left behind.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "upload_guard"
        private const val EXTRA_STATUS = "status"
        private const val DEFAULT_STATUS = "正在上传"

        fun start(context: Context, status: String?) {
            val intent = Intent(context, UploadForegroundService::class.java)
                .putExtra(EXTRA_STATUS, status)
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does on every start.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, UploadForegroundService::class.java))
        }
    }
}
