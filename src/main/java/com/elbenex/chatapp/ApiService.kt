/*
 * Wraps the chat server's HTTP endpoints, whose paths are appended to baseUrl, so baseUrl must be
 * set before any call. Small JSON and query requests go through the default client asynchronously
 * and report a (success, body) pair through a small Callback class. Blob transfers use a second
 * client with long timeouts and mostly run blocking, returning null or false after logging on any
 * failure. A chunked upload sends every piece with uploadChunkSync under one upload id, then calls
 * finalizeUploadSync to get the blob_id.
 */
package com.elbenex.chatapp

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

object ApiService {
    /**
     * Uses OkHttp's default timeouts; it serves only the small JSON and query calls.
     */
    private val client = OkHttpClient()

    // Client separado com timeout generoso para upload/download de blob
    private val blobClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(600, TimeUnit.SECONDS)
        .build()

    /**
     * Internal so other code in the module can parse replies with the same Gson instance the
     * callbacks use.
     */
    internal val gson = Gson()
    /**
     * Media type for postJson bodies only; blob bodies use application/octet-stream.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Volatile so a value set on one thread is seen by the network threads that build requests.
     * Each path starts with "/" and is appended verbatim.
     */
    @Volatile var baseUrl: String = ""

    /**
     * Form-style encoding, so "a b/c" becomes "a+b%2Fc"; used for query values only, never for
     * parameter names.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Returns at once; the callback later runs on an OkHttp worker thread, not the caller's
     * thread.
     */
    private fun enqueue(request: Request, callback: (Boolean, String) -> Unit) {
        client.newCall(request).enqueue(EnqueueCallback(callback))
    }

    /**
     * The map becomes a flat JSON object of strings, so numeric fields such as ttl_days arrive as
     * "7", not 7.
     */
    private fun postJson(path: String, params: Map<String, String>, callback: (Boolean, String) -> Unit) {
        val body = gson.toJson(params)
        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(body.toRequestBody(JSON))
            .build()
        enqueue(request, callback)
    }

    /**
     * Builds exactly one query parameter, encoding only its value.
     */
    private fun getWithQuery(path: String, paramName: String, paramValue: String, callback: (Boolean, String) -> Unit) {
        val request = Request.Builder()
            .url("$baseUrl$path?$paramName=${encode(paramValue)}")
            .get()
            .build()
        enqueue(request, callback)
    }

    fun register(identityPublicKey: String, encryptionPublicKey: String, callback: (Boolean, String) -> Unit) {
        postJson("/register.php", mapOf(
            "identity_public_key"   to identityPublicKey,
            "encryption_public_key" to encryptionPublicKey
        ), callback)
    }

    fun loginChallenge(uuid: String, callback: (Boolean, String) -> Unit) {
        postJson("/login_challenge.php", mapOf("uuid" to uuid), callback)
    }

    fun loginVerify(uuid: String, signature: String, callback: (Boolean, String) -> Unit) {
        postJson("/login_verify.php", mapOf(
            "uuid"      to uuid,
            "signature" to signature
        ), callback)
    }

    fun fetchMessages(token: String, callback: (Boolean, String) -> Unit) {
        getWithQuery("/fetch_messages.php", "token", token, callback)
    }

    /**
     * The TTL is turned into a string because postJson accepts only string values.
     */
    fun sendMessage(token: String, recipientUuid: String, encryptedPayload: String, ttlDays: Int, callback: (Boolean, String) -> Unit) {
        postJson("/send_message.php", mapOf(
            "token"               to token,
            "recipient_uuid"      to recipientUuid,
            "encrypted_payload"   to encryptedPayload,
            "ttl_days"            to ttlDays.toString()
        ), callback)
    }

    fun getPublicKey(uuid: String, callback: (Boolean, String) -> Unit) {
        getWithQuery("/get_public_key.php", "uuid", uuid, callback)
    }

    /**
     * Blocking version for background threads. It returns the raw body only on a 2xx status and
     * null on a non-2xx status or an IOException. Other exception types are not caught here.
     */
    fun getPublicKeySync(uuid: String): String? {
        return try {
            val request = Request.Builder()
                .url("$baseUrl/get_public_key.php?uuid=${encode(uuid)}")
                .get().build()
            client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (_: IOException) { null }
    }

    // ── Blob API ───────────────────────────────────────────────────────────────

    fun uploadBlob(
        token: String,
        recipientUuid: String,
        ttlDays: Int,
        data: ByteArray,
        onProgress: ((Int) -> Unit)? = null,
        callback: (Boolean, String?) -> Unit
    ) {
        // The progress wrapper is used only when a listener is given. Otherwise the plain byte
        // body avoids the per-chunk writes.
        val body = if (onProgress != null) {
            ProgressRequestBody(data, "application/octet-stream".toMediaType(), onProgress)
        } else {
            data.toRequestBody("application/octet-stream".toMediaType())
        }
        val request = Request.Builder()
            .url("$baseUrl/upload_blob.php")
            .header("X-Auth-Token", token)
            .header("X-Recipient-Uuid", recipientUuid)
            .header("X-Ttl-Days", ttlDays.toString())
            .post(body)
            .build()
        // The reply's blob_id is parsed in UploadBlobCallback, not by the caller.
        blobClient.newCall(request).enqueue(UploadBlobCallback(callback))
    }

    fun uploadBlobSync(
        token: String,
        recipientUuid: String,
        ttlDays: Int,
        data: ByteArray,
        onProgress: ((Int) -> Unit)? = null
    ): String? {
        return try {
            val body = if (onProgress != null) {
                ProgressRequestBody(data, "application/octet-stream".toMediaType(), onProgress)
            } else {
                data.toRequestBody("application/octet-stream".toMediaType())
            }
            val request = Request.Builder()
                .url("$baseUrl/upload_blob.php")
                .header("X-Auth-Token", token)
                .header("X-Recipient-Uuid", recipientUuid)
                .header("X-Ttl-Days", ttlDays.toString())
                .post(body)
                .build()
            blobClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    // Success needs a 2xx status and a JSON reply with a blob_id field. A 2xx
                    // reply without that field also gives null.
                    gson.fromJson(resp.body?.string(), JsonObject::class.java)?.get("blob_id")?.asString
                } else {
                    // The error body is read inside use, before the response is closed, so it can
                    // be logged.
                    Log.e("ChatApp", "uploadBlobSync: HTTP ${resp.code} body=${resp.body?.string()}")
                    null
                }
            }
        } catch (e: Exception) {
            // Catches every Exception, so JSON parse errors also turn into null here.
            Log.e("ChatApp", "uploadBlobSync EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // Upload de um chunk individual — não impõe limite de tamanho no cliente
    fun uploadChunkSync(
        token: String,
        recipientUuid: String,
        ttlDays: Int,
        uploadId: String,
        chunkIndex: Int,
        chunk: ByteArray
    ): Boolean {
        // Only the status matters; the reply body is never read on success.
        return try {
            val body = chunk.toRequestBody("application/octet-stream".toMediaType())
            val request = Request.Builder()
                .url("$baseUrl/upload_chunk.php")
                .header("X-Auth-Token", token)
                .header("X-Recipient-Uuid", recipientUuid)
                .header("X-Ttl-Days", ttlDays.toString())
                .header("X-Upload-Id", uploadId)
                .header("X-Chunk-Index", chunkIndex.toString())
                .post(body)
                .build()
            blobClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) true
                else {
                    Log.e("ChatApp", "uploadChunkSync: HTTP ${resp.code} body=${resp.body?.string()}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("ChatApp", "uploadChunkSync EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    // Finaliza upload chunked e retorna o blob_id informado pelo servidor
    fun finalizeUploadSync(token: String, uploadId: String): String? {
        return try {
            val request = Request.Builder()
                .url("$baseUrl/finalize_upload.php")
                .header("X-Auth-Token", token)
                .header("X-Upload-Id", uploadId)
                .post(ByteArray(0).toRequestBody())
                .build()
            blobClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    gson.fromJson(resp.body?.string(), JsonObject::class.java)?.get("blob_id")?.asString
                } else {
                    Log.e("ChatApp", "finalizeUploadSync: HTTP ${resp.code} body=${resp.body?.string()}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("ChatApp", "finalizeUploadSync EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // Sync: cria request próprio, não toca na fila async, opcionalmente reporta progresso
    fun downloadBlobSync(
        token: String,
        blobId: String,
        onProgress: ((Int) -> Unit)? = null
    ): ByteArray? {
        val request = Request.Builder()
            .url("$baseUrl/download_blob.php?token=${encode(token)}&blob_id=${encode(blobId)}")
            .get().build()
        return try {
            blobClient.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val ct = resp.header("Content-Type")
                    // A JSON content type on a 2xx reply is treated as an error message rather
                    // than blob bytes, so null is returned.
                    if (ct?.startsWith("application/json") == true) {
                        Log.e("ChatApp", "downloadBlobSync: HTTP ${resp.code} ct=$ct")
                        null
                    } else {
                        val body = resp.body
                        if (body == null) return@use null
                        // contentLength is -1 when the length is unknown, so progress is reported
                        // only for a known, positive length.
                        val total = body.contentLength()
                        if (onProgress != null && total > 0) {
                            val stream = body.byteStream()
                            // Preallocating to the announced size avoids repeated buffer growth.
                            val out = ByteArrayOutputStream(total.toInt())
                            val buf = ByteArray(16_384)
                            var read = 0L
                            var lastPct = -1
                            var n: Int
                            while (stream.read(buf).also { n = it } != -1) {
                                out.write(buf, 0, n)
                                read += n
                                // Long arithmetic keeps read*100 from overflowing. For example,
                                // 16,384 bytes read of 1,000,000 gives 1638400/1000000 = 1
                                // percent.
                                val pct = (read * 100L / total).toInt()
                                // A value is reported only when the integer percentage changes,
                                // not once per 16 KiB buffer.
                                if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                            }
                            out.toByteArray()
                        } else {
                            // Without a listener or a known length, the whole body is read in one
                            // call with no progress.
                            body.bytes()
                        }
                    }
                } else {
                    Log.e("ChatApp", "downloadBlobSync: HTTP ${resp.code} ct=${resp.header("Content-Type")}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("ChatApp", "downloadBlobSync EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    // ── Version check / update ─────────────────────────────────────────────────

    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val apk_url: String?,
        val sha256: String,
        val min_supported_versionCode: Int,
        val release_notes: String?
    )

    fun checkVersion(callback: (VersionInfo?) -> Unit) {
        val request = Request.Builder().url("$baseUrl/version.php").get().build()
        /**
         * Runs asynchronously; CheckVersionCallback turns the reply into a VersionInfo or null.
         */
        client.newCall(request).enqueue(CheckVersionCallback(callback))
    }

    fun updateFcmToken(token: String, fcmToken: String, callback: (Boolean) -> Unit) {
        // The reply body is dropped; only the success flag reaches the caller.
        postJson("/update_fcm_token.php", mapOf("token" to token, "fcm_token" to fcmToken)) { ok, _ ->
            callback(ok)
        }
    }

    // ── okhttp callbacks ───────────────────────────────────────────────────────

    /** (HTTP 2xx, body); a network failure or an unreadable body gives (false, ""). */
    private class EnqueueCallback(private val cb: (Boolean, String) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) = cb(false, "")
        override fun onResponse(call: Call, response: Response) {
            // Reading inside use closes the response. An IOException during the read leaves body
            // as null, which counts as failure.
            val body = try { response.use { it.body?.string() } } catch (e: IOException) { null }
            // A 500 reply with body "err" gives (false, "err"), so the caller can still see the
            // server's text.
            cb(response.isSuccessful && body != null, body ?: "")
        }
    }

    /** (true, blob_id) as uploadBlobSync reads it; (false, null) on any failure. */
    private class UploadBlobCallback(private val cb: (Boolean, String?) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) = cb(false, null)
        override fun onResponse(call: Call, response: Response) {
            val blobId = try {
                // Any parse failure or a missing blob_id ends as null, which the next line reports
                // as failure.
                response.use { if (it.isSuccessful) gson.fromJson(it.body?.string(), JsonObject::class.java)?.get("blob_id")?.asString else null }
            } catch (e: Exception) { null }
            cb(blobId != null, blobId)
        }
    }

    /** The parsed version.php reply; null on failure or a non-2xx status. */
    private class CheckVersionCallback(private val cb: (VersionInfo?) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) = cb(null)
        override fun onResponse(call: Call, response: Response) {
            val info = try {
                // Gson matches JSON keys to property names exactly, which is why VersionInfo keeps
                // snake_case names such as apk_url.
                response.use { if (it.isSuccessful) gson.fromJson(it.body?.string(), VersionInfo::class.java) else null }
            } catch (e: Exception) { null }
            cb(info)
        }
    }

    // ── Progress RequestBody ───────────────────────────────────────────────────

    private class ProgressRequestBody(
        private val data: ByteArray,
        private val mediaType: MediaType,
        private val onProgress: (Int) -> Unit
    ) : RequestBody() {
        override fun contentType() = mediaType
        override fun contentLength() = data.size.toLong()
        /**
         * Writes at most 16 KiB per step and reports cumulative progress after each step. For
         * 40,000 bytes the listener gets 40, 81, then 100. Empty data skips the loop, so there is
         * no progress call and no division by zero.
         */
        override fun writeTo(sink: BufferedSink) {
            val chunkSize = 16_384
            var written = 0
            while (written < data.size) {
                val len = minOf(chunkSize, data.size - written)
                sink.write(data, written, len)
                written += len
                // The listener runs on whichever thread writes the body, so for async uploads that
                // is OkHttp's thread.
                onProgress((written * 100L / data.size).toInt())
            }
        }
    }
}
