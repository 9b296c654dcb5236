package com.elbenex.chatapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service dok se medij uploada ili preuzima.
 *
 * Start/stop ide preko brojača aktivnih prijenosa:
 *   MediaTransferService.notifyStarted(context)    // na početku upload/download
 *   MediaTransferService.notifyFinished(context)   // na kraju prijenosa
 */
class MediaTransferService : Service() {

    companion object {
        private const val CHANNEL_ID = "media_transfer"
        /**
         * Same ID for every start, so repeated starts reuse a single notification.
         */
        private const val NOTIFICATION_ID = 42

        @Volatile
        private var active = 0
        /** The running service and the last start it has handled, set once it is in the foreground. */
        private var running: MediaTransferService? = null
        private var lastStartId = 0

        fun notifyStarted(context: Context) {
            // Counted before the service starts, so a notifyFinished from another transfer cannot
            // stop it between the two steps.
            synchronized(this) { active += 1 }
            val intent = Intent(context, MediaTransferService::class.java)
            // Called on every start; onStartCommand must then reach startForeground promptly.
            context.startForegroundService(intent)
        }

        fun notifyFinished(context: Context) {
            synchronized(this) {
                // Clamped at zero so an extra finish cannot make the count negative and block
                // later stops.
                active = (active - 1).coerceAtLeast(0)
                // The service stops only when no transfers remain, and stops itself with the last
                // start it has handled: a start still on its way keeps it running, and
                // onStartCommand stops it after startForeground if no transfer is left by then.
                if (active == 0) running?.stopSelf(lastStartId)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.media_transfer_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        val nm = getSystemService(NotificationManager::class.java)
        // Creating an existing channel again does nothing, so this is harmless on every creation.
        nm.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        startForeground(NOTIFICATION_ID, notification)
        synchronized(Companion) {
            running = this
            lastStartId = startId
            if (active == 0) stopSelf(startId)
        }
        // The service is not restarted after being killed; the counter in memory would be stale
        // then anyway.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        synchronized(Companion) { running = null }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val title = getString(R.string.media_transfer_title)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
