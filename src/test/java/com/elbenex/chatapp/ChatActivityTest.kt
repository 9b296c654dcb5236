/*
 * Robolectric tests that drive ChatActivity end to end against the test server. Each test
 * registers accounts, seeds contacts and MessageStore entries, opens the chat through open(), and
 * acts on its views with clicks, long presses and simulated activity results. It then checks list
 * rows, toasts, notifications and stored messages. Every controller from open() is kept in opened
 * so close() can pause any chat still resumed. The helper extensions build rows straight from the
 * ListView's adapter, so assertions don't depend on what is on screen. Asynchronous work is
 * awaited with waitFor, fetchUntil and looper idling, and become switches the current account
 * between sender and receiver.
 */
package com.elbenex.chatapp

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.elbenex.chatapp.MessageStore.StoredMessage
import com.google.firebase.messaging.RemoteMessage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.random.Random
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class ChatActivityTest : AppTest() {

    /**
     * Every controller built by open(), so close() can find the chats still resumed when a test
     * ends.
     */
    private val opened = mutableListOf<ActivityController<ChatActivity>>()

    /**
     * Runs before every test; tests that point ApiService.baseUrl elsewhere restore the server the
     * same way.
     */
    @Before fun connect() { ServerConfig.setUrl(app, server()) }

    // A chat left resumed would keep ChatActivity.isActive() true for later tests.
    @After fun close() = opened.filter { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }.forEach { it.pause() }

    /**
     * Starts ChatActivity with the recipient_uuid and recipient_name extras and runs it to resumed
     * with setup(). The controller is recorded for close(), and the name defaults to Bob.
     */
    private fun open(uuid: String, name: String = "Bob") = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).putExtra("recipient_uuid", uuid).putExtra("recipient_name", name))
        .setup().also { opened.add(it) }

    private val ChatActivity.list get() = findViewById<ListView>(R.id.lvMessages)
    /**
     * Items are cast to StoredMessage, so the adapter must hold only those.
     */
    private fun ChatActivity.msg(i: Int) = list.adapter.getItem(i) as StoredMessage
    /**
     * Builds a fresh row with no recycled view, so it shows the item's current state even when
     * that row is off screen.
     */
    private fun ChatActivity.row(i: Int): View = list.adapter.getView(i, null, list)
    /**
     * Position of the message with this id; first throws, failing the test, if no listed message
     * has it.
     */
    private fun ChatActivity.index(id: String) = (0 until list.count).first { msg(it).id == id }
    /**
     * Fills the field and taps btnAction, then idles the main looper so the send is dispatched
     * before the test goes on.
     */
    private fun ChatActivity.send(text: String) { findViewById<EditText>(R.id.etMessage).setText(text); v(R.id.btnAction).performClick(); idle() }
    private fun Activity.v(id: Int): View = findViewById(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Moves the paused main looper's clock forward by ms, which runs delayed posts such as scroll
     * steps and the recording timer.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Calls the list's long-click listener directly with a null view, as a long press on row i
     * would; the menu it opens is answered with choose.
     */
    private fun ChatActivity.longPress(i: Int) { list.onItemLongClickListener.onItemLongClick(list, null, i, i.toLong()); idle() }

    /**
     * Picks a menu entry by the text of its string resource.
     */
    private fun choose(label: Int) = pick(app.getString(label))

    /**
     * Only the latest toast is compared, so a test that expects the same toast twice resets
     * ShadowToast in between.
     */
    private fun toasted(res: Int) = ShadowToast.getTextOfLatestToast() == app.getString(res)

    /** Picks [item] of the attach menu (long press on btnAction) and hands back [uri] as the picker would. */
    private fun ChatActivity.attach(item: Int, uri: Uri) {
        v(R.id.btnAction).performLongClick()
        choose(item)
        // The picker intent is taken from the started-for-result queue, so the result below is
        // matched to its request.
        val req = shadowOf(this).nextStartedActivityForResult
        // Hands the uri back as the data of a RESULT_OK intent, as a gallery or file picker does.
        shadowOf(this).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /**
     * Each call rewrites the same 64 × 48 RGB PNG in the cache; the image viewer test checks that
     * size.
     */
    private fun png() = File(app.cacheDir, "p.png").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }

    @Test fun opensConversationSendsTextAndFollowsReceipts() {
        // Two accounts on the test server; the chat is opened to b, and later steps switch between
        // them with become.
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bob")
        // A background and an avatar for Bob, so the header and backdrop ImageViews end up with
        // drawables.
        ChatBackgroundStore.save(app, Uri.fromFile(png()))
        AvatarStore.save(app, b.uuid, Uri.fromFile(png()))
        val chatA = open(b.uuid)
        val chat = chatA.get()
        assertEquals("Bob", (chat.v(R.id.tvChatName) as TextView).text)
        assertTrue((chat.v(R.id.ivChatAvatar) as ImageView).drawable != null)
        assertTrue((chat.v(R.id.ivChatBackground) as ImageView).drawable != null)
        // An https port on localhost that nothing listens on: the send can't reach a server and
        // ends in send_error.
        ApiService.baseUrl = "https://127.0.0.1:1"
        chat.send("lost")
        waitFor { toasted(R.string.send_error) }
        // A server that answers with JSON nulls for Bob's keys: the send fails too.
        val keyless = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A response length of 0 makes HttpServer send a chunked body of any size.
            createContext("/get_public_key.php") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write("""{"public_key":null,"identity_public_key":null}""".toByteArray()) } }
            start()
        }
        ApiService.baseUrl = "http://127.0.0.1:${keyless.address.port}"
        // Clears the earlier send_error so the next wait only passes on a new toast.
        ShadowToast.reset()
        chat.send("no key")
        waitFor { toasted(R.string.send_error) }
        keyless.stop(0)
        ServerConfig.setUrl(app, server())
        chat.send("hello")
        // Row 2 is hello, after the two failed sends; a single ✓ marks it as sent.
        assertEquals("✓", chat.row(2).text(R.id.tvStatus))
        // With the only chat paused, isActive() is false, so B's push below ends in a notification
        // rather than a chat refresh.
        chatA.pause()
        assertFalse(ChatActivity.isActive())

        // B gets a push while no chat is open: a notification; opening the chat refreshes the badge.
        become(b)
        // Granted so FcmService can post the notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val fcm = Robolectric.setupService(FcmService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The RemoteMessage carries an empty Bundle, so it holds no message of its own. It is
        // retried until a notification is posted.
        waitFor { fcm.onMessageReceived(RemoteMessage(Bundle())); notifications.allNotifications.isNotEmpty() }
        val chatB = open(a.uuid, "Alice").get()
        // Opening the chat removes its notification.
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(ChatActivity.isActive())
        assertEquals("hello", chatB.msg(0).text)
        // The new-messages divider is shown above the first unread message, here row 0.
        assertEquals(View.VISIBLE, chatB.row(0).findViewById<View>(R.id.tvNewDivider).visibility)
        assertEquals(0, MessageStore.unreadCount(app, a.uuid))

        // Delivered (on B's sync), then read (B opened the chat): a push to the open chat shows it.
        become(a)
        // Resumes A's chat, so isActive() is true again and notifyNewMessage reaches it.
        chatA.resume()
        // notifyNewMessage stands in for a push to the open chat. It is repeated until B's read
        // receipt turns hello's status to read.
        waitFor { ChatActivity.notifyNewMessage(); chat.msg(2).status == "read" }
        // ✓✓ marks read, against the single ✓ for sent above.
        assertEquals("✓✓", chat.row(2).text(R.id.tvStatus))
    }

    @Test fun replyJumpToQuoteAndScrollDown() {
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bob")
        (1..30L).forEach { MessageStore.add(app, StoredMessage(b.uuid, false, "m$it", it, id = "m$it", read = true)) }
        val chat = open(b.uuid).get()
        val bar = chat.v(R.id.llReplyBar)
        // A long press on row 0, m1, then Reply opens the reply bar with m1's text as preview.
        chat.longPress(0); choose(R.string.reply)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("m1", bar.text(R.id.tvReplyPreview))
        bar.tap(R.id.btnCancelReply)
        assertEquals(View.GONE, bar.visibility)
        chat.longPress(0); choose(R.string.reply)
        // Sending while the bar is open ties answer to m1 and hides the bar; answer becomes row
        // 30.
        chat.send("answer")
        assertEquals(View.GONE, bar.visibility)
        idleFor(100)
        val down = chat.v(R.id.btnScrollDown)
        // The send leaves the list at its end, so the scroll-down button stays hidden.
        assertEquals(View.GONE, down.visibility)

        // Tapping the quote in answer's row jumps back to m1 at position 0 and highlights it. The
        // scroll-down button shows because the list is no longer at its end.
        chat.row(30).tap(R.id.llQuote)
        idleFor(100)
        assertTrue(chat.msg(0).highlighted)
        assertEquals(0, chat.list.firstVisiblePosition)
        assertEquals(View.VISIBLE, down.visibility)
        // Scrolls to the last row, index 30, and the button hides again.
        down.performClick()
        idleFor(100)
        assertEquals(30, chat.list.lastVisiblePosition)
        assertEquals(View.GONE, down.visibility)

        become(b)
        fetchUntil { MessageStore.getMessages(app, a.uuid).isNotEmpty() }
        val got = MessageStore.getMessages(app, a.uuid).single()
        // replyTo carries the quoted message's id and replyPreview its text; both are m1 here
        // because id and text match.
        assertEquals("m1" to "m1", got.replyTo to got.replyPreview)
    }

    @Test fun sendsImagesFromGalleryAndCameraAndRetriesFailedUpload() {
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bob")
        val chat = open(b.uuid).get()
        // 21 shl 20 is 21 MiB of zeros, turned down with image_too_large before any upload starts.
        chat.attach(R.string.attach_gallery, Uri.fromFile(File(app.cacheDir, "big").apply { writeBytes(ByteArray(21 shl 20)) }))
        assertTrue(toasted(R.string.image_too_large))

        SessionManager.logout(app) // no session: the upload fails at once
        chat.attach(R.string.attach_gallery, Uri.fromFile(png()))
        // sendState 2 marks a failed upload, which the media badge shows as ⚠.
        waitFor { chat.msg(0).sendState == 2 }
        assertEquals("⚠", chat.row(0).text(R.id.tvMediaDownload))
        become(a)
        // With a session back, tapping the failed image retries. sendState 0 with a blobId set
        // means the upload finished.
        chat.row(0).tap(R.id.flMedia)
        waitFor { chat.msg(0).sendState == 0 && chat.msg(0).blobId != null }

        // Granted first, so choosing the camera goes straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chat.v(R.id.btnAction).performLongClick()
        choose(R.string.attach_camera)
        val req = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
        png().copyTo(File(app.cacheDir, "camera.jpg")) // what the camera app writes
        // ACTION_IMAGE_CAPTURE returns no data when it writes to its output file, so the chat
        // reads camera.jpg.
        shadowOf(chat).receiveResult(req.intent, Activity.RESULT_OK, null)
        waitFor { chat.list.count == 2 && chat.msg(1).blobId != null }

        become(b)
        fetchUntil { MessageStore.getMessages(app, a.uuid).size == 2 }
        // Both images arrive as image/webp with a thumbnail, though one was picked as a PNG and
        // the other came from the camera.
        assertTrue(MessageStore.getMessages(app, a.uuid).all { it.mediaMime == "image/webp" && it.thumb != null })
    }

    @Test fun uploadCutOffShowsFailedAndItsRetryResumesWithTheSameBytes() {
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bob")
        // What an upload cut off by the app's end leaves: its key, chunk 0 confirmed, sendState 1.
        val bytes = Random(3).nextBytes(300_000)
        val key = CryptoManager.generateMediaKey()
        UploadStateStore.saveMediaKey(app, "cut", key)
        // Pads then encrypts with the saved key, so the retry has to go on from the same
        // ciphertext.
        val first = CryptoManager.encryptMediaBytes(MediaPadding.pad(bytes), key)
        // Uploads only the first 256 KiB as chunk 0 under the upload id ucut.
        assertTrue(ApiService.uploadChunkSync(a.token, b.uuid, 30, "ucut", 0, first.copyOf(256 * 1024)))
        // Records ucut with chunk 0 as confirmed for message cut, as the retry expects to find it.
        UploadStateStore.save(app, "cut", "ucut", 0)
        MessageStore.add(app, StoredMessage(b.uuid, true, "📷", 1, id = "cut", status = "sent", mediaMime = "image/jpeg",
            localMediaPath = MediaFiles.save(app, "cut", bytes), sendState = 1))
        val chat = open(b.uuid).get()
        assertEquals("⚠", chat.row(0).text(R.id.tvMediaDownload))
        // With no upload running, the chat shows the sendState 1 message as failed; tapping it
        // retries.
        chat.row(0).tap(R.id.flMedia)
        waitFor { chat.msg(0).sendState == 0 }

        become(b)
        fetchUntil { MessageStore.getMessages(app, a.uuid).isNotEmpty() }
        val path = CompletableFuture<String?>()
        DownloadManager.start(app, a.uuid, MessageStore.getMessages(app, a.uuid).single()) { path.complete(it) }
        waitFor { path.isDone }
        // B's download matches the original bytes only if the resumed chunks join chunk 0 under
        // the same key and padding.
        assertArrayEquals(bytes, File(path.get()!!).readBytes())
    }

    /**
     * NATIVE graphics decodes the real PNG, so the drawable keeps its 64 × 48 size.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun imageViewerShowsAStoredPictureAtItsSizeAndClosesForAMissingFile() {
        fun view(path: String) = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent(app, ImageViewerActivity::class.java).putExtra(ImageViewerActivity.EXTRA_PATH, path)).setup().get()
        // The viewer's root layout sits under android.R.id.content, and its first child is the
        // ZoomableImageView.
        val root = view(png().path).findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val picture = (root.getChildAt(0) as ZoomableImageView).drawable
        assertEquals(64 to 48, picture.intrinsicWidth to picture.intrinsicHeight)
        // A missing file makes the viewer finish at once.
        assertTrue(view(File(app.cacheDir, "gone.png").path).isFinishing)
    }

    @Test fun videoLengthIsCheckedThenTranscoded() {
        val chat = open(UUID.randomUUID().toString()).get()
        val uri = Uri.fromFile(File(app.cacheDir, "v.mp4").apply { writeBytes(ByteArray(100)) })
        // Robolectric gives metadata only for data sources registered ahead; 90 000 ms makes the
        // clip 1.5 minutes long.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000") // 1.5 min
        chat.attach(R.string.attach_video, uri)
        // The toast is formatted with the limit, 1 minute here, which the 1.5 minute clip exceeds.
        assertEquals(app.getString(R.string.video_too_long, 1), ShadowToast.getTextOfLatestToast())
        // A 2 minute limit lets the same clip through to transcoding.
        SessionManager.setVideoMaxMin(app, 2)
        chat.attach(R.string.attach_video, uri)
        assertTrue(toasted(R.string.processing_video))
        // Not a video: the transcoder gives up (after about 10 s), before a later test's looper runs its answer.
        waitFor(60_000) { toasted(R.string.send_error) }
    }

    @Test fun recordsVoiceMessage() {
        val b = register()
        register()
        ContactsManager.addContact(app, b.uuid, "Bob")
        // A 1 minute limit, so the recording below stops by itself.
        SessionManager.setAudioMaxMin(app, 1)
        val chat = open(b.uuid).get()
        val action = chat.v(R.id.btnAction)
        // On an empty field the tap starts recording, and first asks for the microphone; denying
        // it gives mic_permission_needed.
        action.performClick()
        val ask = shadowOf(chat).lastRequestedPermission
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(toasted(R.string.mic_permission_needed))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Start and stop straight away: too short to send.
        action.performClick()
        action.performClick()
        assertTrue(toasted(R.string.record_too_short))

        action.performClick()
        File(app.cacheDir, "voice.m4a").writeBytes(ByteArray(3000)) // what the recorder writes
        // 3.1 s of looper time shows 0:03 on the timer.
        idleFor(3100)
        assertEquals("0:03", (chat.v(R.id.tvRecTimer) as TextView).text)
        idleFor(57_000) // stops at the 1 min limit
        assertEquals(View.GONE, chat.v(R.id.tvRecTimer).visibility)
        assertEquals("audio/mp4", chat.msg(0).mediaMime)
        // 3.1 s plus 57 s is 60.1 s, and 60 100 ms divided by 1000 gives 60.
        assertEquals(60L, chat.msg(0).durationMs!! / 1000)
        // The 3000 byte recording is uploaded once blobId is set.
        waitFor { chat.msg(0).blobId != null }
    }

    @Test fun incomingMediaDownloadsOpensAndPlays() {
        val a = register()
        val b = register()
        // Two uploads to a, with ids img and aud; 3000 is passed for the audio, matching the 3000
        // ms media info given later.
        UploadManager.start(app, a.uuid, "img", png().readBytes(), "image/png", null, 0)
        UploadManager.start(app, a.uuid, "aud", ByteArray(2000), "audio/mp4", null, 3000)
        waitFor { UploadManager.inFlightIds().isEmpty() }
        become(a)
        ContactsManager.addContact(app, b.uuid, "Bob")
        // bad points at blob id nope, which the test expects to fail with download_failed.
        MessageStore.add(app, StoredMessage(b.uuid, false, "📷", 1, id = "bad", blobId = "nope", mediaKey = "k", mediaMime = "image/webp"))
        val video = MediaFiles.save(app, "vid", ByteArray(10))
        // A video already on disk, so tapping it opens the viewer with no download.
        MessageStore.add(app, StoredMessage(b.uuid, false, "🎥", 2, id = "vid", mediaMime = "video/mp4", localMediaPath = video))
        val chat = open(b.uuid).get()
        // Four rows: the two fetched uploads and the two seeded messages.
        waitFor { chat.list.count == 4 }
        // Positions are looked up by id on each call, since they follow the timestamps.
        val row = { id: String -> chat.row(chat.index(id)) }
        val path = { id: String -> chat.msg(chat.index(id)).localMediaPath }

        row("bad").tap(R.id.flMedia)
        waitFor { toasted(R.string.download_failed) }
        row("vid").tap(R.id.flMedia)
        assertEquals(VideoViewerActivity::class.java.name, shadowOf(chat).nextStartedActivity.component?.className)
        // The first tap downloads; once the path is set, a second tap opens the image viewer.
        row("img").tap(R.id.flMedia)
        waitFor { path("img") != null }
        row("img").tap(R.id.flMedia)
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(chat).nextStartedActivity.component?.className)

        row("aud").tap(R.id.llAudio)
        waitFor { path("aud") != null }
        // ShadowMediaPlayer needs media info for a path before playback, here 3000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path("aud")), ShadowMediaPlayer.MediaInfo(3000, 0))
        row("aud").tap(R.id.llAudio)
        assertEquals(path("aud"), AudioPlayer.playingPath)
        // A drag on the playing waveform: its progress moves on again after the finger lifts.
        ShadowChoreographer.setPaused(true) // frames only as time goes by: the row on screen animates while it plays
        // Brings the aud row on screen; getChildAt takes an index counted from the first visible
        // position.
        chat.list.setSelection(chat.index("aud"))
        idleFor(100)
        val wave = chat.list.getChildAt(chat.index("aud") - chat.list.firstVisiblePosition).findViewById<WaveformView>(R.id.waveform)
        // A touch at x 0, y 20 starts a drag on the waveform.
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 20f, 0))
        idleFor(100)
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0f, 20f, 0))
        var ticked = false
        // A new onProgress after ACTION_UP shows that progress updates went on once the drag
        // ended.
        wave.onProgress = { ticked = true }
        idleFor(100)
        assertTrue(ticked)
        row("aud").tap(R.id.llAudio)
        assertTrue(AudioPlayer.isPaused)
        // Pauses, then seeks to half; progress reads 0.5 of the clip.
        row("aud").findViewById<WaveformView>(R.id.waveform).onSeek!!(0.5f)
        idleFor(100)
        assertEquals(0.5f, AudioPlayer.progress, 0.01f)
    }

    @Test fun longPressActions() {
        val c = register()
        val b = register()
        val a = register()
        ContactsManager.addContact(app, b.uuid, "Bob")
        // Ghost's uuid belongs to no account, so forwarding to Ghost ends in forward_failed.
        ContactsManager.addContact(app, UUID.randomUUID().toString(), "Ghost")
        // card shares c's account; card2 shares a random uuid no account has.
        MessageStore.add(app, StoredMessage(b.uuid, false, "Carol", 1, id = "card", sharedContactUuid = c.uuid, read = true))
        MessageStore.add(app, StoredMessage(b.uuid, false, "Nobody", 2, id = "card2", sharedContactUuid = UUID.randomUUID().toString(), read = true))
        val pic = MediaFiles.save(app, "pic", png().readBytes())
        MessageStore.add(app, StoredMessage(b.uuid, false, "📷", 3, id = "pic", blobId = "x", mediaKey = "k", mediaMime = "image/webp", localMediaPath = pic, read = true))
        val chat = open(b.uuid).get()

        // Resets toasts, taps import on row i and waits for the expected toast.
        val import = { i: Int, res: Int -> ShadowToast.reset(); chat.row(i).tap(R.id.btnImportContact); waitFor { toasted(res) } }
        import(0, R.string.contact_imported); import(0, R.string.contact_exists)
        // Changing c's stored key to old makes the next import report an update.
        ContactsManager.updateKeys(app, c.uuid, "old", null)
        import(0, R.string.contact_updated); import(1, R.string.user_not_found)

        val gallery = ByteArrayOutputStream() // the device's media store
        // The stream behind this media-store uri gets the saved bytes, and its size is compared
        // with the file.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        chat.row(2).findViewById<View>(R.id.flMedia).performLongClick(); choose(R.string.save_to_gallery)
        assertTrue(toasted(R.string.saved_to_gallery))
        assertEquals(File(pic).length(), gallery.size().toLong())
        // Deleting card2 at row 1 leaves card and pic.
        chat.longPress(1); choose(R.string.delete_for_me)
        assertEquals(2, chat.list.count)

        // mine becomes row 2.
        chat.send("mine")
        chat.longPress(2); choose(R.string.forward); pick("Ghost")
        waitFor { toasted(R.string.forward_failed) }
        chat.longPress(2); choose(R.string.forward); pick("Carol")
        waitFor { toasted(R.string.forwarded) }
        chat.longPress(2); choose(R.string.delete_for_everyone)
        // Delete for everyone asks first; the positive button confirms, and the message is kept
        // with deleted set.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { chat.msg(2).deleted }

        become(b)
        // b's copy of mine shows as deleted, while c's forwarded copy stays.
        fetchUntil { MessageStore.getMessages(app, a.uuid).any { it.text == "mine" && it.deleted } }
        become(c)
        fetchUntil { MessageStore.getMessages(app, a.uuid).any { it.text == "mine" && !it.deleted } }
    }
}
