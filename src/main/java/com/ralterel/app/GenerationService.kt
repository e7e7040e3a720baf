/*
 * Makes sure a low-importance notification channel exists, then promotes itself to the foreground
 * with an ongoing notification each time it is started. GenerationKeepAlive starts it with
 * startForegroundService and ends it with stopService, which leads to onDestroy removing the
 * notification.
 */
package com.ralterel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Minimal foreground service that keeps the app process from being frozen while an
 * AI generation runs with the screen locked.
 */
class GenerationService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before a notification can be posted on it, and the existence
        // check lets repeated starts reuse it.
        ensureChannel()
        val notification: Notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.docgen_generating))
            .setOngoing(true)
            .build()
        // A service launched through startForegroundService must call startForeground promptly.
        // The fixed NOTIF_ID means each repeated start replaces the same notification.
        startForeground(NOTIF_ID, notification)
        // Not restarted by the system after a kill.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * Returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "generation_keepalive"
        const val NOTIF_ID = 28270
    }
}
