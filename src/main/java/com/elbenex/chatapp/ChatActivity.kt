/*
 * Runs one conversation, keyed by the "recipient_uuid" extra, over a list that the adapter shares
 * with this screen. Every change is written to MessageStore first, and reload then rebuilds the
 * list. The changes include sending, a sync result, upload or download progress, a deletion and a
 * forward. reload also adds per-screen flags: new, highlighted, and upload or download percent.
 * Outgoing pictures, videos and recordings all go through sendMedia, which saves the bytes under a
 * fresh message id and starts UploadManager. Incoming media is fetched by DownloadManager on the
 * first tap. The companion's active reference lets a push call sync on the chat that is currently
 * resumed.
 */
package com.elbenex.chatapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.elbenex.chatapp.CryptoManager.DecryptedPayload
import com.elbenex.chatapp.MessageStore.StoredMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * One conversation: the messages, sending text, replies, images, videos and voice messages,
 * downloads and playback of incoming media, and the long-press actions.
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Key for every store, sender, upload and download call. It is set in onCreate before any of
     * them run.
     */
    private lateinit var contactUuid: String
    private lateinit var lvMessages: ListView
    private lateinit var etMessage: EditText
    private lateinit var btnAction: ImageView
    private lateinit var btnScrollDown: View
    private lateinit var llReplyBar: View
    private lateinit var tvReplyPreview: TextView
    private lateinit var ivReplyThumb: ImageView
    private lateinit var tvRecTimer: TextView
    private lateinit var adapter: MessageAdapter
    /**
     * The adapter holds this same list, so reload clears and refills it in place instead of
     * assigning a new one.
     */
    private val messages = mutableListOf<StoredMessage>()

    /** Incoming messages that were unread when they reached this screen; shown as new until it closes. */
    private val newIds = mutableSetOf<String>()
    /**
     * Set by startReply and cleared by clearReply. sendText reads it before clearing, so the id
     * and text go into both the stored message and the payload.
     */
    private var replyTo: StoredMessage? = null
    /**
     * reload marks the message with this id as highlighted. jumpTo sets it and clears it after the
     * fade delay.
     */
    private var highlightId: String? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Non-null exactly while a recording runs. onAction, updateActionIcon and onDestroy branch on
     * it.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Taken from elapsedRealtime, so the timer and duration ignore changes to the wall clock.
     */
    private var recordStart = 0L
    /**
     * One fixed cache path, overwritten by each recording.
     */
    private val recordFile get() = File(cacheDir, "voice.m4a")
    /**
     * One fixed path. Each photo overwrites the last one, and sendImage reads it back by its file
     * uri.
     */
    private val cameraFile get() = File(cacheDir, "camera.jpg")

    /**
     * A null result means the picker was cancelled, and nothing is sent.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::sendImage) }
    private val videoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { it?.let(::sendVideo) }
    // The camera app writes the picture into cameraFile through the FileProvider uri.
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { if (it) sendImage(Uri.fromFile(cameraFile)) }
    /**
     * On grant, takePhoto runs again and now passes its permission check.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) takePhoto() }
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast(R.string.mic_permission_needed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        supportActionBar?.hide()

        // Without the extra the screen finishes at once, and the rest of setup is skipped.
        contactUuid = intent.getStringExtra("recipient_uuid") ?: return finish()
        findViewById<TextView>(R.id.tvChatName).text = intent.getStringExtra("recipient_name")
        val ivAvatar = findViewById<ImageView>(R.id.ivChatAvatar)
        val avatar = AvatarStore.load(this, contactUuid)
        // With no saved picture the avatar view is hidden; otherwise the picture is drawn as a
        // circle.
        if (avatar == null) ivAvatar.visibility = View.GONE
        else ivAvatar.setImageDrawable(RoundedBitmapDrawableFactory.create(resources, avatar).apply { isCircular = true })
        ChatBackgroundStore.load(this)?.let { findViewById<ImageView>(R.id.ivChatBackground).setImageBitmap(it) }

        lvMessages = findViewById(R.id.lvMessages)
        etMessage = findViewById(R.id.etMessage)
        btnAction = findViewById(R.id.btnAction)
        btnScrollDown = findViewById(R.id.btnScrollDown)
        llReplyBar = findViewById(R.id.llReplyBar)
        tvReplyPreview = findViewById(R.id.tvReplyPreview)
        ivReplyThumb = findViewById(R.id.ivReplyThumb)
        tvRecTimer = findViewById(R.id.tvRecTimer)

        // The adapter calls back into this screen for quote taps, media taps and long presses,
        // contact import, audio play or pause, and upload retry.
        adapter = MessageAdapter(this, messages, onQuoteClick = ::jumpTo, onMediaClick = ::openMedia,
            onMediaLongClick = ::showActions, onImportContact = ::importContact, onAudioClick = ::toggleAudio,
            onMediaRetry = ::retryUpload)
        lvMessages.adapter = adapter
        // A long press on any row opens the same action menu as a long press on its media.
        lvMessages.setOnItemLongClickListener { _, _, position, _ -> showActions(messages[position]); true }
        lvMessages.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Visible while rows lie below the visible range. For example, with first 30,
                // visible 10 and total 50, 40 < 50 shows the button.
                btnScrollDown.visibility = if (first + visible < total) View.VISIBLE else View.GONE
            }
        })

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnScrollDown.setOnClickListener { scrollToEnd() }
        findViewById<View>(R.id.btnCancelReply).setOnClickListener { clearReply() }
        btnAction.setOnClickListener { onAction() }
        // Long press opens the attachments: gallery, camera, video.
        btnAction.setOnLongClickListener { showAttachMenu(); true }
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit re-picks the action icon, so it switches between send and mic as text
            // appears or is cleared.
            override fun afterTextChanged(s: Editable?) = updateActionIcon()
        })

        // This first reload marks unread messages read and adds their ids to newIds, so isNew is
        // already set when the next line looks for it.
        reload()
        // Opens at the first new message, or at the end.
        val firstNew = messages.indexOfFirst { it.isNew }
        lvMessages.setSelection(if (firstNew >= 0) firstNew else messages.size - 1)
    }

    override fun onResume() {
        super.onResume()
        // Claims the slot so notifyNewMessage reaches this instance.
        active = this
        // Progress callbacks rebuild the list. onPause sets them back to null.
        UploadManager.setListener { reload() }
        DownloadManager.setListener { reload() }
        reload()
        // Fetches from the server on every return to the screen, not only on a push.
        sync()
    }

    override fun onPause() {
        super.onPause()
        // The identity check leaves the slot alone if another chat screen has already taken it.
        if (active === this) active = null
        UploadManager.setListener(null)
        DownloadManager.setListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recording still running when the screen is destroyed is discarded, not sent.
        if (recorder != null) stopRecording(send = false)
        AudioPlayer.stop()
    }

    private fun sync() {
        // The callback is moved to the UI thread before it touches views. Nothing happens when no
        // messages changed.
        MessageSync.fetchAndStore(this) { _, changed ->
            // A list shown to its end follows the new messages.
            if (changed) runOnUiThread { val atEnd = atEnd(); reload(); if (atEnd) scrollToEnd() }
        }
    }

    /**
     * For example, with 20 messages and last visible position 19, the list counts as at its end.
     */
    private fun atEnd() = lvMessages.lastVisiblePosition >= messages.size - 1
    private fun scrollToEnd() = lvMessages.setSelection(messages.size - 1)

    /**
     * Reads the conversation again; unread incoming messages (and a chat marked unread) are marked
     * read here, unless the app lock is up. An upload that no longer runs shows as failed.
     */
    private fun reload() {
        val stored = MessageStore.getMessages(this, contactUuid)
        val unread = stored.filter { !it.fromMe && !it.read }
        // While AppLock.sessionLocked is set, nothing is marked read, so messages behind the lock
        // screen stay unread. A chat in the manual-unread set is cleared even with no unread
        // messages.
        if (!AppLock.sessionLocked && (unread.isNotEmpty() || contactUuid in MessageStore.manualUnreadSet(this))) markRead(unread)
        // An entry with sendState 1 (uploading) whose id UploadManager no longer runs is shown as
        // 2 (failed). Only the listed copy changes; the stored record does not.
        val uploading = UploadManager.inFlightIds()
        messages.clear()
        messages.addAll(stored.map { if (it.sendState == 1 && it.id !in uploading) it.copy(sendState = 2) else it }.onEach { m ->
            m.isNew = m.id != null && m.id in newIds
            m.highlighted = m.id != null && m.id == highlightId
            m.id?.let { m.uploadPct = UploadManager.progressOf(it); m.downloadPct = DownloadManager.progressOf(it) }
        })
        adapter.notifyDataSetChanged()
    }

    private fun markRead(unread: List<StoredMessage>) {
        // Ids go into newIds before the store is marked read, so these messages keep the new
        // marker while this screen lives.
        unread.mapNotNullTo(newIds) { it.id }
        MessageStore.markRead(this, contactUuid)
        FcmService.refreshBadge(this)
        // Without our own uuid, or with read receipts off, no receipts go out, but the messages
        // are still marked read locally.
        val myUuid = SessionManager.getUuid(this) ?: return
        if (!SessionManager.isReadReceiptsEnabled(this)) return
        // Sends one read receipt per message, each naming the message's id in refId.
        unread.mapNotNull { it.id }.forEach { id ->
            MessageSender.send(this, contactUuid, DecryptedPayload(type = DecryptedPayload.TYPE_RECEIPT, sender = myUuid,
                timestamp = System.currentTimeMillis(), refId = id, status = DecryptedPayload.STATUS_READ))
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private fun updateActionIcon() {
        // Recording takes priority, then non-blank text, then the mic.
        btnAction.setImageResource(when {
            recorder != null -> R.drawable.ic_stop_line
            etMessage.text.isNotBlank() -> R.drawable.ic_send_plane
            else -> R.drawable.ic_mic
        })
    }

    private fun onAction() {
        val text = etMessage.text.toString().trim()
        when {
            // Same order as the icon, so the button does what its icon shows.
            recorder != null -> stopRecording(send = true)
            text.isNotEmpty() -> sendText(text)
            // Without the permission the request is launched, and micPermission's callback starts
            // recording or shows a toast.
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
            else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * The message is stored as sent before the network call. Only a failed send later marks it
     * failed, with a toast. Whitespace-only text never gets here, because onAction trims it.
     */
    private fun sendText(text: String) {
        // Without our own uuid nothing is stored or sent, and the text stays in the field.
        val myUuid = SessionManager.getUuid(this) ?: return
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // Captured here because clearReply below resets replyTo before the payload is built.
        val reply = replyTo
        MessageStore.add(this, StoredMessage(contactUuid, fromMe = true, text = text, timestamp = now, id = id,
            status = "sent", replyTo = reply?.id, replyPreview = reply?.text))
        etMessage.setText("")
        clearReply()
        reload()
        scrollToEnd()
        MessageSender.send(this, contactUuid, DecryptedPayload(type = DecryptedPayload.TYPE_MESSAGE, id = id, sender = myUuid,
            message = text, timestamp = now, replyTo = reply?.id, replyPreview = reply?.text)) { ok ->
            if (!ok) runOnUiThread {
                MessageStore.updateSendFailed(this, contactUuid, id)
                toast(R.string.send_error)
                reload()
            }
        }
    }

    private fun startReply(m: StoredMessage) {
        replyTo = m
        // The stored thumbnail is Base64 JPEG text. With a thumbnail the bar shows only the
        // picture; otherwise it shows the message text.
        val thumb = m.thumb?.let { Base64.decode(it, Base64.NO_WRAP) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ivReplyThumb.setImageBitmap(thumb)
        ivReplyThumb.visibility = if (thumb != null) View.VISIBLE else View.GONE
        tvReplyPreview.text = m.text
        tvReplyPreview.visibility = if (thumb != null) View.GONE else View.VISIBLE
        llReplyBar.visibility = View.VISIBLE
        etMessage.requestFocus()
    }

    private fun clearReply() {
        replyTo = null
        llReplyBar.visibility = View.GONE
    }

    /** Scrolls to the quoted message and lets its bubble fade from the highlight. */
    private fun jumpTo(id: String) {
        val index = messages.indexOfFirst { it.id == id }
        // An id not in the list, such as a quote of a message deleted for me, does nothing.
        if (index < 0) return
        highlightId = id
        reload()
        lvMessages.setSelection(index)
        // The highlight is cleared only if no later jump replaced it. Clearing does not reload, so
        // the bubble loses the flag on the next reload.
        handler.postDelayed({ if (highlightId == id) highlightId = null }, MessageAdapter.HIGHLIGHT_FADE_MS.toLong())
    }

    private fun showAttachMenu() {
        val options = arrayOf(getString(R.string.attach_gallery), getString(R.string.attach_camera), getString(R.string.attach_video))
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                if (which == 1) return@setItems takePhoto()
                // The pickers are other apps' activities; the lock stays off on return.
                AppLock.suppressNextLock = true
                if (which == 0) imagePicker.launch("image/*") else videoPicker.launch("video/*")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun takePhoto() {
        // The app declares CAMERA (QR scanning), so the camera app may be started only once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After the grant, cameraPermission's callback calls takePhoto again.
            return cameraPermission.launch(Manifest.permission.CAMERA)
        }
        AppLock.suppressNextLock = true
        // The camera app writes into cameraFile through this FileProvider uri. On success the
        // camera callback sends it.
        camera.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", cameraFile))
    }

    /**
     * Keeps the aspect ratio and only shrinks. For example, 4000×3000 with maxDim 1600 gives a
     * scale of 0.4 and 1600×1200. Smaller bitmaps come back unchanged. coerceAtLeast keeps thin
     * images from reaching zero: 5000×2 at 160 would give height 0, which becomes 1.
     */
    private fun scaled(b: Bitmap, maxDim: Int): Bitmap {
        val scale = maxDim.toFloat() / maxOf(b.width, b.height)
        return if (scale < 1f) Bitmap.createScaledBitmap(b, (b.width * scale).toInt().coerceAtLeast(1),
            (b.height * scale).toInt().coerceAtLeast(1), true) else b
    }

    private fun thumbOf(b: Bitmap): String {
        val out = ByteArrayOutputStream()
        // Thumbnails have a 160 px longest side and JPEG quality 60, and are sent inline as
        // Base64.
        scaled(b, THUMB_DIM).compress(Bitmap.CompressFormat.JPEG, 60, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** The picked picture is refused above MAX_IMAGE_BYTES, else scaled to IMAGE_DIM and sent as WebP. */
    private fun sendImage(uri: Uri) {
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        // The whole file is read before the size check. Unreadable input leaves bytes null and
        // falls through to image_unavailable on the next line.
        if (bytes != null && bytes.size > MAX_IMAGE_BYTES) return toast(R.string.image_too_large)
        val original = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return toast(R.string.image_unavailable)
        val image = scaled(original, IMAGE_DIM)
        val out = ByteArrayOutputStream()
        @Suppress("DEPRECATION")
        image.compress(Bitmap.CompressFormat.WEBP, 80, out)
        // Duration 0 is sent for still images.
        sendMedia(out.toByteArray(), "image/webp", thumbOf(image), 0L)
    }

    private fun sendVideo(uri: Uri) {
        val retriever = MediaMetadataRetriever().apply { setDataSource(this@ChatActivity, uri) }
        // A missing or unparsable duration becomes 0, which always passes the length check.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        val frame = retriever.getFrameAtTime(0)
        retriever.release()
        val maxMin = SessionManager.getVideoMaxMin(this)
        // The limit is set in minutes. For example, 3 allows up to 180 000 ms; anything longer is
        // refused before transcoding.
        if (durationMs > maxMin * 60_000L) return Toast.makeText(this, getString(R.string.video_too_long, maxMin), Toast.LENGTH_LONG).show()
        toast(R.string.processing_video)
        // The callback is moved to the UI thread. A null file means transcoding failed. The
        // transcoded file is deleted once its bytes have been handed to sendMedia.
        VideoTranscoder.transcode(this, uri) { file ->
            runOnUiThread {
                if (file == null) return@runOnUiThread toast(R.string.send_error)
                sendMedia(file.readBytes(), "video/mp4", frame?.let { thumbOf(it) }, durationMs)
                file.delete()
            }
        }
    }

    /** Stores the message as uploading, keeps the file under the message id and starts the upload. */
    private fun sendMedia(bytes: ByteArray, mime: String, thumb: String?, durationMs: Long) {
        // One id serves as the message id, the local media file's key and the upload's key.
        val id = UUID.randomUUID().toString()
        val path = MediaFiles.save(this, id, bytes)
        // sendState 1 marks it uploading. reload shows it as failed once UploadManager no longer
        // lists the id.
        MessageStore.add(this, StoredMessage(contactUuid, fromMe = true, text = MessageSync.mediaPlaceholder(mime),
            timestamp = System.currentTimeMillis(), id = id, status = "sent", mediaMime = mime, thumb = thumb,
            durationMs = durationMs, localMediaPath = path, sendState = 1))
        // Started after the store write, so a progress reload already finds the message.
        UploadManager.start(this, contactUuid, id, bytes, mime, thumb, durationMs)
        reload()
        scrollToEnd()
    }

    private fun retryUpload(m: StoredMessage) {
        val id = m.id ?: return
        MessageStore.updateSendRetry(this, contactUuid, id)
        // The bytes are read back from the file sendMedia saved under the message id. A missing
        // mime defaults to image/webp.
        UploadManager.start(this, contactUuid, id, MediaFiles.fileFor(this, id).readBytes(),
            m.mediaMime ?: "image/webp", m.thumb, m.durationMs ?: 0L)
        reload()
    }

    /**
     * Runs once a second on the main handler. For example, 75 000 ms shows as "1:15". At the audio
     * limit from settings it stops and sends instead of rescheduling.
     */
    private val recordTick = object : Runnable {
        override fun run() {
            val ms = SystemClock.elapsedRealtime() - recordStart
            tvRecTimer.text = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
            if (ms >= SessionManager.getAudioMaxMin(this@ChatActivity) * 60_000L) stopRecording(send = true)
            else handler.postDelayed(this, 1000)
        }
    }

    private fun startRecording() {
        @Suppress("DEPRECATION")
        val r = MediaRecorder()
        try {
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setOutputFile(recordFile.absolutePath); prepare(); start()
            }
        } catch (e: Exception) {
            r.release()
            return toast(R.string.record_failed)
        }
        // Set only after start succeeded, so recorder != null always means a live recording.
        recorder = r
        recordStart = SystemClock.elapsedRealtime()
        tvRecTimer.visibility = View.VISIBLE
        etMessage.visibility = View.GONE
        updateActionIcon()
        // Posted at once, so the timer shows 0:00 immediately.
        handler.post(recordTick)
    }

    private fun stopRecording(send: Boolean) {
        val r = recorder ?: return
        // The tick is removed first, so it cannot call stopRecording again after release.
        handler.removeCallbacks(recordTick)
        // Measured before stop(), so the time spent stopping is not counted.
        val durationMs = SystemClock.elapsedRealtime() - recordStart
        // stop() throws when nothing was recorded yet.
        try { r.stop() } catch (e: RuntimeException) { }
        r.release()
        recorder = null
        tvRecTimer.visibility = View.GONE
        etMessage.visibility = View.VISIBLE
        updateActionIcon()
        if (!send) return
        // Recordings shorter than one second are dropped with a toast.
        if (durationMs < MIN_RECORD_MS) return toast(R.string.record_too_short)
        sendMedia(recordFile.readBytes(), "audio/mp4", null, durationMs)
        recordFile.delete()
    }

    private fun hasFile(m: StoredMessage) = m.localMediaPath != null && File(m.localMediaPath).exists()

    private fun download(m: StoredMessage) {
        // Messages without an id, and ids already downloading, are skipped.
        if (m.id == null || DownloadManager.isDownloading(m.id)) return
        DownloadManager.start(this, contactUuid, m) { path ->
            if (path == null) toast(R.string.download_failed)
            reload()
        }
    }

    private fun openMedia(m: StoredMessage) {
        // Until the file exists locally, a tap starts the download instead.
        if (!hasFile(m)) return download(m)
        // Mimes starting with "video" open the video viewer, and everything else opens the image
        // viewer. Both receive the path under ImageViewerActivity's key.
        val viewer = if (m.mediaMime?.startsWith("video") == true) VideoViewerActivity::class.java else ImageViewerActivity::class.java
        startActivity(Intent(this, viewer).putExtra(ImageViewerActivity.EXTRA_PATH, m.localMediaPath))
    }

    /**
     * Three cases. Another file starts from the beginning, stopping the previous one. The same
     * paused file resumes. The same playing file pauses. onDone refreshes the list when playback
     * ends.
     */
    private fun toggleAudio(m: StoredMessage) {
        val path = m.localMediaPath
        if (path == null || !hasFile(m)) return download(m)
        when {
            AudioPlayer.playingPath != path -> AudioPlayer.play(path) { adapter.notifyDataSetChanged() }
            AudioPlayer.isPaused -> AudioPlayer.resume()
            else -> AudioPlayer.pause()
        }
        adapter.notifyDataSetChanged()
    }

    private fun showActions(m: StoredMessage) {
        // Labels and actions are kept in one list, so the dialog's index maps straight back to the
        // chosen action.
        val actions = mutableListOf<Pair<Int, () -> Unit>>()
        // A deleted message only offers delete for me.
        if (!m.deleted) {
            if (m.id != null) actions.add(R.string.reply to { startReply(m) })
            // Media is forwarded by its blob, so only once it is uploaded.
            if (m.mediaMime == null || m.blobId != null) actions.add(R.string.forward to { forward(m) })
            if (m.mediaMime != null && hasFile(m)) actions.add(R.string.save_to_gallery to { saveToGallery(m) })
        }
        actions.add(R.string.delete_for_me to { deleteForMe(m) })
        // Only own messages with an id that are fully sent (sendState 0) can be deleted for
        // everyone.
        if (m.fromMe && m.id != null && !m.deleted && m.sendState == 0) {
            actions.add(R.string.delete_for_everyone to { confirmDeleteForEveryone(m) })
        }
        AlertDialog.Builder(this)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun deleteForMe(m: StoredMessage) {
        // Local only: nothing is sent to the contact. The media file is removed with the message.
        MessageStore.remove(this, m)
        m.localMediaPath?.let { File(it).delete() }
        reload()
    }

    /**
     * Sends a TYPE_DELETE naming the message id, and marks the message deleted locally only after
     * the send succeeded.
     */
    private fun confirmDeleteForEveryone(m: StoredMessage) {
        val id = m.id ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_for_everyone_title)
            .setMessage(R.string.delete_for_everyone_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                val myUuid = SessionManager.getUuid(this) ?: return@setPositiveButton
                MessageSender.send(this, contactUuid, DecryptedPayload(type = DecryptedPayload.TYPE_DELETE, sender = myUuid,
                    timestamp = System.currentTimeMillis(), refId = id)) { ok ->
                    runOnUiThread {
                        if (ok) {
                            MessageStore.markDeleted(this, contactUuid, id)
                            reload()
                        } else toast(R.string.delete_failed)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun forward(m: StoredMessage) {
        // The current contact is left out of the choices.
        val contacts = ContactsManager.getContacts(this).filter { it.uuid != contactUuid }
        AlertDialog.Builder(this)
            .setTitle(R.string.forward_to)
            .setItems(contacts.map { it.name }.toTypedArray()) { _, which ->
                val target = contacts[which]
                val myUuid = SessionManager.getUuid(this) ?: return@setItems
                val id = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                // A shared contact goes as TYPE_CONTACT, an uploaded media message as TYPE_MEDIA,
                // anything else as TYPE_MESSAGE. For example, an uploaded image has a blobId and
                // no sharedContactUuid, so its blob, key and hash are reused without uploading
                // again.
                val type = if (m.sharedContactUuid != null) DecryptedPayload.TYPE_CONTACT
                    else if (m.blobId != null) DecryptedPayload.TYPE_MEDIA else DecryptedPayload.TYPE_MESSAGE
                val payload = DecryptedPayload(type = type, id = id, sender = myUuid, message = m.text, timestamp = now,
                    blobId = m.blobId, mediaKey = m.mediaKey, mediaHash = m.mediaHash, mediaMime = m.mediaMime,
                    thumb = m.thumb, durationMs = m.durationMs, contactUuid = m.sharedContactUuid)
                MessageSender.send(this, target.uuid, payload) { ok ->
                    runOnUiThread {
                        if (ok) {
                            // Stored under the target only after a successful send. It gets a new
                            // id and time, and reply, read and delivered state are reset.
                            MessageStore.add(this, m.copy(contactUuid = target.uuid, fromMe = true, timestamp = now, id = id,
                                status = "sent", replyTo = null, replyPreview = null, read = false, delivered = false))
                            toast(R.string.forwarded)
                        } else toast(R.string.forward_failed)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun saveToGallery(m: StoredMessage) {
        // No local path returns quietly. A missing mime defaults to image/webp.
        val bytes = File(m.localMediaPath ?: return).readBytes()
        toast(if (MediaFiles.saveToGallery(this, bytes, m.mediaMime ?: "image/webp")) R.string.saved_to_gallery else R.string.save_to_gallery_failed)
    }

    /** Adds the shared contact with its keys from the server, or updates the keys of a known one. */
    private fun importContact(m: StoredMessage) {
        // New-style cards carry the uuid in sharedContactUuid and the name in text. Otherwise text
        // is parsed as a legacy card, and if neither applies nothing happens.
        val (name, uuid) = m.sharedContactUuid?.let { m.text to it } ?: ContactCard.parseLegacyContact(m.text) ?: return
        ApiService.getPublicKey(uuid) { success, body ->
            runOnUiThread {
                // A failed request or an unparsable body ends in user_not_found on the next line.
                val json = if (success) try { Gson().fromJson(body, JsonObject::class.java) } catch (e: Exception) { null } else null
                // public_key is required; identity_public_key may be absent or null.
                val publicKey = json?.get("public_key")?.takeUnless { it.isJsonNull }?.asString ?: return@runOnUiThread toast(R.string.user_not_found)
                val identityKey = json.get("identity_public_key")?.takeUnless { it.isJsonNull }?.asString
                val existing = ContactsManager.getContact(this, uuid)
                // There are three outcomes. An unknown uuid is added. Equal keys change nothing.
                // Any other case updates the keys and keeps the stored name.
                toast(when {
                    existing == null -> {
                        ContactsManager.addContact(this, uuid, name, publicKey, identityKey)
                        R.string.contact_imported
                    }
                    existing.publicKey == publicKey && existing.identityKey == identityKey -> R.string.contact_exists
                    else -> {
                        ContactsManager.updateKeys(this, uuid, publicKey, identityKey)
                        R.string.contact_updated
                    }
                })
            }
        }
    }

    companion object {
        /**
         * 20 MiB, that is 20 971 520 bytes of picked file.
         */
        private const val MAX_IMAGE_BYTES = 20 * 1024 * 1024
        /**
         * Longest side in px of a sent picture.
         */
        private const val IMAGE_DIM = 1600
        private const val THUMB_DIM = 160
        /**
         * Shortest recording in ms that is sent.
         */
        private const val MIN_RECORD_MS = 1000L

        /** The chat on screen, between onResume and onPause. */
        @Volatile private var active: ChatActivity? = null

        /**
         * True only while some chat screen is between onResume and onPause.
         */
        fun isActive(): Boolean = active != null

        /** A push arrived while the chat is shown: fetch and show the new messages. */
        fun notifyNewMessage() {
            // The reference is read once into a, so a concurrent onPause cannot null it between
            // the check and the call. sync then starts on the main thread.
            active?.let { a -> a.runOnUiThread { a.sync() } }
        }
    }
}
