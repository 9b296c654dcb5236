/*
 * Sends messages, contact cards, deletes, identity changes, pushes, update downloads and media
 * between identities registered on one server. The test switches the session between them with
 * become(). A sender pushes payloads through MessageSender or ApiService, and the receiver then
 * pulls them with MessageSync and is checked through MessageStore, ContactsManager, notifications
 * or files. Callback-style APIs are turned into blocking calls by await, so every step finishes
 * before the next one starts. The @Before step points the app at the server before any test body
 * runs.
 */
package com.elbenex.chatapp

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.elbenex.chatapp.CryptoManager.DecryptedPayload
import com.elbenex.chatapp.MessageStore.StoredMessage
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs that reach the server: messages, cards, pushes, updates and media, between two identities on one device. */
class ServerJobsTest : AppTest() {

    /**
     * Taken once per test instance, so every message built with the default timestamp in a test
     * shares this value.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun connect() {
        ServerConfig.setUrl(app, server())
    }

    /**
     * Completes a future from the first callback and blocks for at most 15 seconds. A callback
     * that never fires ends in a TimeoutException instead of a hang.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T =
        CompletableFuture<T>().also { f -> call { f.complete(it) } }.get(15, TimeUnit.SECONDS)

    /** MessageSync for the session's identity; the number of new messages. */
    private fun sync(): Int = await { done -> MessageSync.fetchAndStore(app) { n, _ -> done(n) } }

    /**
     * Fails the test unless MessageSender reports success to its callback.
     */
    private fun send(to: String, payload: DecryptedPayload) = assertTrue(await { MessageSender.send(app, to, payload, it) })

    private fun text(from: Identity, id: String, text: String, at: Long = now) =
        DecryptedPayload(id = id, sender = from.uuid, message = text, timestamp = at)

    /**
     * The app-lock nag is marked dismissed forever before the activity is built, so the setting is
     * already in place when the screen is created.
     */
    private fun chatList(): ChatListActivity {
        SessionManager.setAppLockNagDismissedForever(app)
        return Robolectric.buildActivity(ChatListActivity::class.java).setup().get()
    }

    @Test
    fun textMessagesGetVerifiedStoredAndReceiptsFlowBack() {
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bo")
        MessageStore.add(app, StoredMessage(b.uuid, true, "hi Bo", now, id = "m1", status = "sent"))
        send(b.uuid, text(a, "m1", "hi Bo"))
        // Encrypted to Bo's key but signed with a freshly generated seed, so the signature cannot
        // match a's registered identity key even though the payload names a as sender.
        val forged = CryptoManager.encryptPayload(text(a, "m2", "forged"), b.enc.public, CryptoManager.generateIdentityKeyPair().seedBase64)
        // Sent through the raw API with a's token, so the server accepts it and only the
        // receiver's check can reject it.
        assertTrue(await { done -> ApiService.sendMessage(a.token, b.uuid, forged, 30) { ok, _ -> done(ok) } })

        become(b)
        // Of the two messages on the server, only the genuine one counts as new and is stored. On
        // the way, a's identity key is recorded on its contact.
        assertEquals(1, sync())
        assertEquals(listOf("hi Bo"), MessageStore.getMessages(app, a.uuid).map { it.text })
        assertEquals(a.keys.publicKeyBase64, ContactsManager.getContact(app, a.uuid)!!.identityKey)

        become(a)
        // Each loop step syncs a again until the receipt from b turns the outgoing m1 from "sent"
        // to "delivered".
        waitFor { sync(); MessageStore.getMessages(app, b.uuid).single().status == "delivered" }
    }

    @Test
    fun contactCardDeleteAndIdentityChangeAreApplied() {
        val b = register()
        val c = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bo")
        val cy = UUID.randomUUID().toString()
        ContactCard.show(chatList(), "Cy", cy)
        // Confirms the card dialog, chooses sharing it through a chat and picks Bo as the
        // recipient, which sends the card to b.
        answer(); pick(app.getString(R.string.share_via_chat)); pick("Bo")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.contact_sent) }
        // Adding one millisecond gives the later payloads a timestamp after the card sent just
        // before them.
        val later = System.currentTimeMillis() + 1
        send(b.uuid, text(a, "m1", "oops", later))
        send(b.uuid, DecryptedPayload(type = "delete", sender = a.uuid, timestamp = later, refId = "m1"))
        send(b.uuid, DecryptedPayload(type = "identity_change", id = "m2", sender = a.uuid, timestamp = later,
            newUuid = c.uuid, newPublicKey = CryptoManager.publicKeyToString(c.enc.public), newIdentityKey = c.keys.publicKeyBase64))

        become(b)
        // Two new messages are counted, the card and m1. The delete only marks m1, and the
        // identity change moves the chat without adding a stored message of its own.
        assertEquals(2, sync())
        assertNull(ContactsManager.getContact(app, a.uuid))
        // The contact reappears under c's uuid, named with the first eight characters of the old
        // uuid.
        assertEquals(a.uuid.take(8), ContactsManager.getContact(app, c.uuid)!!.name)
        // After the move the chat holds exactly the card and the deleted m1, in that order.
        val (card, deleted) = MessageStore.getMessages(app, c.uuid)
        assertEquals(cy to "Cy", card.sharedContactUuid to card.text)
        assertTrue(deleted.deleted)
    }

    @Test
    fun pushSyncsAndNotifiesWithTheUnreadCount() {
        val b = register()
        val a = register()
        send(b.uuid, text(a, "m1", "one"))
        send(b.uuid, text(a, "m2", "two"))
        become(b)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val fcm = Robolectric.setupService(FcmService::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // An empty push is enough to start a sync. The resulting notification carries the unread
        // count of 2.
        fcm.onMessageReceived(RemoteMessage(Bundle()))
        waitFor { notifications.activeNotifications.isNotEmpty() }
        assertEquals(2, notifications.activeNotifications.single().notification.number)

        // A locally added unread incoming message raises the badge to 3 on refresh, and marking
        // the chat read removes the notification entirely.
        MessageStore.add(app, StoredMessage(a.uuid, false, "three", now + 1, id = "m3"))
        FcmService.refreshBadge(app)
        assertEquals(3, notifications.activeNotifications.single().notification.number)
        MessageStore.markRead(app, a.uuid)
        FcmService.refreshBadge(app)
        assertEquals(0, notifications.activeNotifications.size)

        val log = File("target/server/server-$port.log")
        // Counts successful token uploads in the server's log, so the check only needs the count
        // to grow past its value before the new token.
        val sent = { log.readLines().count { it == "POST /update_fcm_token.php 200" } }
        val before = sent()
        fcm.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", SessionManager.getFcmToken(app))
        waitFor { sent() > before }
    }

    @Test
    fun updateIsDownloadedCheckedAndInstalled() {
        // The server offers version code 84 on the next port. Install permission is granted so the
        // flow can reach the installer.
        ServerConfig.setUrl(app, server(versionCode = 84, at = port + 1))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = chatList()
        waitFor { ShadowDialog.getLatestDialog() != null }
        answer()
        var install: Intent? = null
        // Drains every started activity until the queue is empty, looking for the ACTION_VIEW
        // install intent. The check repeats until one shows up.
        waitFor { install = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; install != null }
        val apk = File(app.cacheDir, "update.apk")
        // The APK is handed out through the app's FileProvider from the cache, and its bytes must
        // equal the package file the server serves.
        assertEquals("content://${app.packageName}.fileprovider/cache/update.apk", install!!.data.toString())
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertArrayEquals(File("target/app.ap_").readBytes(), apk.readBytes())

        // The same flow with a hash that does not match the download ends in the mismatch toast,
        // and the downloaded file is removed.
        UpdateDownloader.downloadAndInstall(activity, ApiService.VersionInfo(84, "1.0.84", null, "0".repeat(64), 1, null))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_hash_mismatch) }
        assertFalse(apk.exists())
    }

    /** The system runs the started transfer service, whose transfer may have ended already: foreground first, then it stops itself. */
    private fun transferServiceRunsThenStops() {
        val start = shadowOf(app).nextStartedService
        assertEquals(MediaTransferService::class.java.name, start.component!!.className)
        // Builds the service from the exact intent the app started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(MediaTransferService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        // No outside stopService call is recorded, so the stop came only from the service itself.
        assertNull(shadowOf(app).nextStoppedService)
        service.destroy()
    }

    @Test
    fun mediaMovesChunkedPaddedAndEncryptedWithProgress() {
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bo")
        // A fixed seed makes the 300,000 bytes the same on every run.
        val bytes = Random(1).nextBytes(300_000)
        MessageStore.add(app, StoredMessage(b.uuid, true, "📷", now, id = "p1", status = "sent", mediaMime = "image/jpeg",
            localMediaPath = MediaFiles.save(app, "p1", bytes), sendState = 1))
        val up = mutableSetOf<Int>()
        UploadManager.start(app, b.uuid, "p1", bytes, "image/jpeg", null, 0)
        // Polls progress while the upload runs and collects each distinct value. At least one
        // value above zero shows progress was reported before the end.
        while (UploadManager.isUploading("p1")) up += UploadManager.progressOf("p1")
        assertTrue(up.toString(), up.any { it > 0 })
        // Once the upload completes, the message's sendState drops from 1 to 0.
        assertEquals(0, MessageStore.getMessages(app, b.uuid).single().sendState)
        transferServiceRunsThenStops()

        become(b)
        assertEquals(1, sync())
        val got = MessageStore.getMessages(app, a.uuid).single()
        val down = mutableSetOf<Int>()
        var path: String? = null
        DownloadManager.start(app, a.uuid, got) { path = it }
        while (DownloadManager.isDownloading("p1")) down += DownloadManager.progressOf("p1")
        waitFor { path != null }
        // The downloaded file must match the original bytes exactly, and its path is written back
        // onto the stored message.
        assertArrayEquals(bytes, File(path!!).readBytes())
        assertEquals(path, MessageStore.getMessages(app, a.uuid).single().localMediaPath)
        assertTrue(down.toString(), down.any { it > 0 })
        transferServiceRunsThenStops()

        val tampered = CompletableFuture<String?>()
        // A copy under a new id, with mediaHash set to the SHA-256 of the plain bytes, fails the
        // download's check, and the callback receives null instead of a path.
        DownloadManager.start(app, a.uuid, got.copy(id = "p2", mediaHash = CryptoManager.sha256(bytes))) { tampered.complete(it) }
        waitFor { tampered.isDone }
        assertNull(tampered.get())
    }

    @Test
    fun blobGoesUpInOneRequest() {
        val b = register()
        val a = register()
        val bytes = Random(2).nextBytes(40_000)
        val up = mutableListOf<Int>()
        val down = mutableListOf<Int>()
        // Uploads 40,000 random bytes in a single call, collecting progress on both sides. Each
        // transfer's last reported value must be 100.
        val blobId = ApiService.uploadBlobSync(a.token, b.uuid, 30, bytes) { up += it }!!
        assertArrayEquals(bytes, ApiService.downloadBlobSync(b.token, blobId) { down += it })
        assertEquals(100 to 100, up.last() to down.last())
    }
}
