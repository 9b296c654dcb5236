package com.elbenex.chatapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Prima FCM signal. Ako je chat otvoren, samo ga obavijesti; inače se
 * fetch+decrypt+store desi u pozadini (MessageSync) i, ako ima novih poruka,
 * prikaže se notifikacija sa brojem nepročitanih.
 */
class FcmService : FirebaseMessagingService() {

    /**
     * No decision here depends on payload contents; every push only triggers a fetch or a chat
     * refresh.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Ako je chat otvoren, samo ga obavijesti.
        if (ChatActivity.isActive()) {
            // An open chat handles the new message itself, so no background sync runs and no
            // notification is shown.
            ChatActivity.notifyNewMessage()
            return
        }

        // Fetch + decrypt + store u pozadini. Notifikacija samo ako ima novih poruka.
        MessageSync.fetchAndStore(this) { newCount, _ ->
            if (newCount > 0) showNotification()
        }
    }

    private fun showNotification() {
        // Bez dozvole ne prikazujemo notifikaciju.
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return

        // Creating a channel with an existing id does not change user-edited settings, so calling
        // this before every notify is harmless.
        createNotificationChannel(this)
        val unread = MessageStore.totalUnread(this)
        // silent=false: nova poruka se oglasi zvukom.
        val manager = getSystemService(NotificationManager::class.java)
        // The fixed NOTIF_ID means each new message replaces the single notification instead of
        // stacking another.
        manager.notify(NOTIF_ID, buildNotification(this, unread, silent = false))
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Token je promijenjen — ažuriraj server
        SessionManager.saveFcmToken(this, token)
        // The new FCM token is saved locally first, so it survives even when there is no session
        // to send it with yet.
        val sessionToken = SessionManager.getToken(this) ?: return
        ApiService.updateFcmToken(sessionToken, token) { /* best-effort — nije kritično ako zakaže */ }
    }

    companion object {
        const val CHANNEL_ID = "new_messages"
        /**
         * refreshBadge finds the visible notification by this id, so it must stay the same as the
         * id used in showNotification.
         */
        private const val NOTIF_ID = 1

        fun createNotificationChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.notif_channel_desc)
                setShowBadge(true)
            }
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        /**
         * Napravi notifikaciju za odabrani broj nepročitanih.
         * @param silent true → samo ažuriraj BADGE (update) bez novog zvuka/vibracije.
         */
        private fun buildNotification(context: Context, unread: Int, silent: Boolean): Notification {
            val intent = Intent(context, ChatListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
            // required when targeting Android 12 and later.
            val pi = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notif_new_message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setOnlyAlertOnce(silent)
                .setSilent(silent)
                .setNumber(unread)
                .setContentIntent(pi)
                .build()
        }

        /**
         * Osvježi BADGE bez zvuka.
         *
         * Radi SAMO ako je notifikacija već vidljiva, da se ne napravi nova
         * notifikacija tamo gdje je korisnik nije imao. Ako nema nepročitanih,
         * notifikacija se briše; inače se broj ažurira.
         */
        fun refreshBadge(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // activeNotifications lists only this app's posted notifications, so this shows
            // whether ours is still on screen.
            val vidljiva = manager.activeNotifications.any { it.id == NOTIF_ID }
            if (!vidljiva) return

            val unread = MessageStore.totalUnread(context)
            // Cancelling needs no permission, so a zero count is cleared even when posting is not
            // allowed.
            if (unread == 0) {
                manager.cancel(NOTIF_ID)
            } else if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                manager.notify(NOTIF_ID, buildNotification(context, unread, silent = true))
            }
        }
    }
}
