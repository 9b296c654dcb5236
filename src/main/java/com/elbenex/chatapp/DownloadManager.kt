package com.elbenex.chatapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Upravlja preuzimanjem medija. Drži progress po poruci i dozvoljava VIŠE
 * preuzimanja istovremeno. Blob se preuzme, provjeri (SHA-256), dekriptuje,
 * skine mu se padding i snimi u datoteku.
 *
 * Isto preuzimanje se ne pokreće dvaput — dedup po messageId.
 */
object DownloadManager {

    /**
     * Listener callbacks and onDone are always posted here, so UI code runs on the main thread
     * even though the download runs on a worker thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** messageId -> procenat. */
    private val inFlight = HashMap<String, Int>()

    /**
     * Volatile because setListener may run on the main thread while the worker thread reads the
     * field inside notifyUi posts.
     */
    @Volatile
    private var listener: (() -> Unit)? = null

    fun setListener(l: (() -> Unit)?) {
        listener = l
    }

    // PO PORUCI -- UI prikazuje progress na poruci koja se preuzima.

    fun isDownloading(messageId: String): Boolean = synchronized(inFlight) {
        inFlight.containsKey(messageId)
    }

    fun progressOf(messageId: String): Int = synchronized(inFlight) {
        inFlight[messageId] ?: 0
    }

    private fun notifyUi() {
        main.post { listener?.invoke() }
    }

    fun start(
        context: Context,
        recipientUuid: String,
        message: MessageStore.StoredMessage,
        onDone: ((path: String?) -> Unit)? = null
    ) {
        // Without an id, blob or key there is nothing to dedup or decrypt; onDone still gets null
        // so the caller is never left waiting.
        val messageId = message.id ?: run { onDone?.invoke(null); return }
        val blobId = message.blobId ?: run { onDone?.invoke(null); return }
        val mediaKey = message.mediaKey ?: run { onDone?.invoke(null); return }
        val app = context.applicationContext

        // DEDUP -- provjera i dodavanje su atomični, pa se isto preuzimanje
        // ne može pokrenuti dvaput.
        var alreadyRunning = false
        synchronized(inFlight) {
            if (inFlight.containsKey(messageId)) alreadyRunning = true
            else inFlight[messageId] = 0
        }
        // A duplicate start reports null asynchronously via the main handler, matching how a real
        // completion is delivered.
        if (alreadyRunning) {
            onDone?.let { main.post { it(null) } }
            return
        }
        notifyUi()

        // Javi servisu da je prenos počeo.
        MediaTransferService.notifyStarted(app)

        Thread {
            var path: String? = null
            try {
                // Returning here still runs finally, so the entry is removed and notifyFinished is
                // called on every exit path.
                val token = SessionManager.getToken(app) ?: run {
                    Log.e("ChatApp", "DOWNLOAD FAIL: nema tokena")
                    return@Thread
                }

                // Preuzmi šifrovani blob uz javljanje progressa.
                val encBytes = ApiService.downloadBlobSync(token, blobId) { pct ->
                    updateProgress(messageId, pct)
                } ?: run {
                    Log.e("ChatApp", "DOWNLOAD FAIL: blobId=$blobId (mreža/istekao/obrisan)")
                    return@Thread
                }

                // SHA-256 provjera poklapanja (zaštita od oštećenja / tampering)
                message.mediaHash?.let { expectedHash ->
                    val actualHash = CryptoManager.sha256(encBytes)
                    // Hashing the encrypted bytes before decryption means a corrupted blob is
                    // rejected without touching the key; with no mediaHash this check is skipped.
                    if (actualHash != expectedHash) {
                        Log.e("ChatApp", "DOWNLOAD FAIL: heš se ne poklapa blobId=$blobId")
                        return@Thread
                    }
                }

                // Dekriptuj i UKLONI PADDING; greška ovdje se loguje posebno.
                val bytes = try {
                    MediaPadding.unpad(CryptoManager.decryptBytes(encBytes, mediaKey))
                } catch (e: Exception) {
                    Log.e("ChatApp", "DOWNLOAD unpad/decrypt FAIL: ${e.javaClass.simpleName}: ${e.message}")
                    return@Thread
                }

                val savedPath = MediaFiles.save(app, blobId, bytes)
                MessageStore.updateMediaPath(app, recipientUuid, messageId, savedPath)

                if (SessionManager.isMediaPublic(app)) {
                    MediaFiles.saveToGallery(app, bytes, message.mediaMime ?: "image/webp")
                }
                Log.d("ChatApp", "DOWNLOAD OK: blobId=$blobId")
                path = savedPath
            } catch (e: Exception) {
                Log.e("ChatApp", "DownloadManager: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Removal happens before the posted callback, so isDownloading is already false
                // when the listener redraws.
                synchronized(inFlight) { inFlight.remove(messageId) }
                main.post {
                    listener?.invoke()
                    onDone?.invoke(path)
                }
                // Kraj preuzimanja (uspjeh ili greška) — javi servisu.
                MediaTransferService.notifyFinished(app)
            }
        }.start()
    }

    private fun updateProgress(messageId: String, pct: Int) {
        // The key check stops a late progress callback from re-adding an entry that finally has
        // already removed.
        synchronized(inFlight) { if (inFlight.containsKey(messageId)) inFlight[messageId] = pct }
        notifyUi()
    }
}
