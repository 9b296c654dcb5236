package com.elbenex.chatapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.HashMap
import java.util.UUID
import kotlin.math.min

/**
 * Upload zaštićenog slanja: padding + enkripcija → 256 KB chunk-ovi (retry nakon 2/5/10 s) → finalize →
 * blobId/mediaKey/hash kroz zaštićeni kanal. Kad se pokušaji iscrpe, poruka se označava kao neuspjela.
 *
 * [inFlight] je samo pomoćna mapa za prikaz postotka tijekom slanja; UI se obavještava preko [listener].
 */
object UploadManager {

    private const val CHUNK_SIZE = 256 * 1024

    /** Upload u tijeku: messageId → postotak (0–100). */
    private val inFlight: HashMap<String, Int> = HashMap()

    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var listener: (() -> Unit)? = null

    fun setListener(l: (() -> Unit)?) { listener = l }

    fun isUploading(messageId: String): Boolean = synchronized(inFlight) { inFlight.containsKey(messageId) }
    fun progressOf(messageId: String): Int = synchronized(inFlight) { inFlight[messageId] ?: 0 }

    fun inFlightIds(): Set<String> = synchronized(inFlight) { inFlight.keys.toSet() }

    /**
     * Posts to the main looper because the listener touches UI and the callers are background
     * threads.
     */
    private fun notifyUi() { main.post { listener?.invoke() } }

    /** Backoff: nakon 1., 2., 3. promašaja čekaj 2 s / 5 s / 10 s, pa odustani. */
    private val BACKOFF = longArrayOf(2000, 5000, 10000)

    fun start(
        context: Context,
        recipientUuid: String,
        messageId: String,
        bytes: ByteArray,
        mime: String,
        thumbB64: String?,
        durationMs: Long
    ) {
        val app = context.applicationContext
        // The entry is added before the worker thread starts, so isUploading is already true when
        // start returns.
        synchronized(inFlight) { inFlight[messageId] = 0 }
        MediaTransferService.notifyStarted(app)
        Thread {
            try {
                SessionManager.getToken(app) ?: return@Thread finishFailed(app, recipientUuid, messageId)
                val myUuid = SessionManager.getUuid(app) ?: return@Thread finishFailed(app, recipientUuid, messageId)
                val ttlDays = SessionManager.getTtlDays(app)

                // Stabilan ključ medije za poruku — spremljen u UploadStateStore prije prvog chunka
                // i ponovno korišten pri ponovnom pokušaju.
                val mediaKey = UploadStateStore.getMediaKey(app, messageId) ?: CryptoManager.generateMediaKey().also {
                    UploadStateStore.saveMediaKey(app, messageId, it)
                }

                val encrypted = CryptoManager.encryptMediaBytes(MediaPadding.pad(bytes), mediaKey)
                val hash = CryptoManager.sha256(encrypted)

                fun setPct(p: Int) {
                    // The entry is written only while it still exists, so a late progress callback
                    // cannot re-add a message that has already finished or failed.
                    synchronized(inFlight) { if (inFlight.containsKey(messageId)) inFlight[messageId] = p }
                    notifyUi()
                }

                val blobId = uploadChunked(app, recipientUuid, messageId, ttlDays, encrypted) { p -> setPct(p) }
                if (blobId == null) {
                    Log.e("ChatApp", "UPLOAD FAIL: svi pokušaji iscrpljeni")
                    return@Thread finishFailed(app, recipientUuid, messageId)
                }

                // Upload gotov — stanje nastavka za ovu poruku više ne treba.
                UploadStateStore.clear(app, messageId)

                val payload = CryptoManager.DecryptedPayload(
                    type = CryptoManager.DecryptedPayload.TYPE_MEDIA, id = messageId, sender = myUuid,
                    timestamp = System.currentTimeMillis(), blobId = blobId, mediaKey = mediaKey,
                    mediaHash = hash, mediaMime = mime, thumb = thumbB64, durationMs = durationMs
                )

                // Nakon finalize-a metapodaci idu kroz zaštićeni kanal.
                MessageSender.send(app, recipientUuid, payload) { ok ->
                    if (ok) {
                        Log.d("ChatApp", "UPLOAD OK: blobId=$blobId")
                        // Po završenom uploadu preimenuj datoteku s messageId na blobId.
                        val finalPath = MediaFiles.rename(app, messageId, blobId)
                        MessageStore.updateSendSuccess(app, recipientUuid, messageId, blobId, mediaKey, hash, finalPath)
                        // The message leaves inFlight only after the metadata send succeeds. Until
                        // then the UI keeps showing it as uploading.
                        synchronized(inFlight) { inFlight.remove(messageId) }
                        notifyUi()
                        MediaTransferService.notifyFinished(app)
                    } else {
                        finishFailed(app, recipientUuid, messageId)
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatApp", "UploadManager: ${e.message}")
                finishFailed(app, recipientUuid, messageId)
            }
        }.start()
    }

    // ── chunk-ovi + backoff + nastavak ──────────────────────────────────────
    // Poruka pamti uploadId + zadnji potvrđeni chunk (UploadStateStore). Pri pokušaju se izračuna
    // totalChunks, pročita uploadId+last, i šalje samo od last+1 do kraja.

    private fun uploadChunked(
        context: Context, recipientUuid: String, messageId: String, ttlDays: Int,
        encrypted: ByteArray, onProgress: (Int) -> Unit
    ): String? {
        val token = SessionManager.getToken(context) ?: return null
        // This is a ceiling division. 600 KB (614400 bytes) gives 3 chunks, and an empty array
        // gives 0 chunks, so only finalize runs.
        val totalChunks = (encrypted.size + CHUNK_SIZE - 1) / CHUNK_SIZE

        // uploadId pamtimo u UploadStateStore, ne u memoriji, pa se prekinuti upload može nastaviti.
        val resumedUploadId = UploadStateStore.getUploadId(context, messageId)
        val uploadId: String
        var startSeq: Int
        if (resumedUploadId != null) {
            uploadId = resumedUploadId
            // The stored last index is -1 before any chunk is confirmed, so resuming starts at 0.
            // If every chunk was already confirmed, the loop is skipped and only finalize runs.
            startSeq = UploadStateStore.getLastChunkIndex(context, messageId) + 1
        } else {
            uploadId = "u" + UUID.randomUUID().toString().replace("-", "")
            startSeq = 0
            // State is saved before the first chunk, so an interruption during chunk 0 still
            // resumes with the same uploadId.
            UploadStateStore.save(context, messageId, uploadId, -1)
        }

        for (seq in startSeq until totalChunks) {
            val from = seq * CHUNK_SIZE
            val to = min(from + CHUNK_SIZE, encrypted.size)
            val slice = encrypted.copyOfRange(from, to)
            var ok = false
            // There are 4 tries per chunk in total, with waits of 2, 5 and 10 s between them,
            // which is 17 s at most before giving up.
            for (attempt in 0..BACKOFF.size) {
                ok = ApiService.uploadChunkSync(token, recipientUuid, ttlDays, uploadId, seq, slice)
                if (ok) break
                if (attempt < BACKOFF.size) {
                    Log.w("ChatApp", "chunk $seq/$totalChunks pao, retry za ${BACKOFF[attempt]}ms")
                    try { Thread.sleep(BACKOFF[attempt]) } catch (_: InterruptedException) { }
                }
            }
            if (!ok) return null   // uploadId ostaje spremljen → idući pokušaj nastavlja od zadnjeg potvrđenog chunka
            // The index is stored only after the server accepts the chunk, so a resume resends the
            // first unconfirmed chunk.
            UploadStateStore.save(context, messageId, uploadId, seq)
            // Progress is based on chunk count, not bytes. With 3 chunks it reports 33, 66 and
            // then 100.
            onProgress((((seq + 1) * 100L) / totalChunks).toInt())
        }
        // Finalize uz isti backoff
        for (attempt in 0..BACKOFF.size) {
            val blobId = ApiService.finalizeUploadSync(token, uploadId)
            if (blobId != null) return blobId
            if (attempt < BACKOFF.size) {
                Log.w("ChatApp", "finalize pao, retry za ${BACKOFF[attempt]}ms")
                try { Thread.sleep(BACKOFF[attempt]) } catch (_: InterruptedException) { }
            }
        }
        return null   // uploadId ostaje spremljen → sljedeći pokušaj nastavlja od zadnjeg potvrđenog chunka
    }

    /** Označi poruku kao neuspjelu, makni je iz [inFlight] i obavijesti UI i [MediaTransferService]. */
    private fun finishFailed(context: Context, recipientUuid: String, messageId: String) {
        MessageStore.updateSendFailed(context, recipientUuid, messageId)
        synchronized(inFlight) { inFlight.remove(messageId) }
        notifyUi()
        MediaTransferService.notifyFinished(context)
    }
}
