/*
 * Keeps per-message resumable upload progress and a media key in one encrypted preferences file,
 * keyed by message id. Every accessor goes through one lazily created EncryptedSharedPreferences
 * instance that is shared by all callers. Upload id and chunk index are saved together and read
 * back to resume, and a message's entries are cleared when it is done.
 */
package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Čuva `uploadId` + `lastChunkIndex` + `mediaKey` po messageId.
 *
 * Šifrirano preko EncryptedSharedPreferences (Android Keystore).
 */
object UploadStateStore {

    private const val PREF_NAME = "chatapp_upload_prefs"

    /**
     * Volatile so that a thread reading it outside the lock sees a fully built instance that
     * another thread published.
     */
    @Volatile private var securePrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        securePrefs?.let { return it }
        // The second check under the lock means concurrent first callers build the master key and
        // preferences only once. The application context keeps an activity from being held.
        return synchronized(this) {
            securePrefs ?: run {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val sp = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREF_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                securePrefs = sp
                sp
            }
        }
    }

    /**
     * Distinct prefixes let the three values of each message, for any number of messages, share
     * one file without collisions.
     */
    private fun keyUid(messageId: String) = "uid_$messageId"
    private fun keyIdx(messageId: String) = "idx_$messageId"
    private fun keyKey(messageId: String)  = "key_$messageId"

    fun getUploadId(context: Context, messageId: String): String? =
        prefs(context).getString(keyUid(messageId), null)

    /**
     * Returns -1 when nothing is saved, which is below any valid chunk index.
     */
    fun getLastChunkIndex(context: Context, messageId: String): Int =
        prefs(context).getInt(keyIdx(messageId), -1)

    /** Sačuvaj uploadId i indeks poslednjeg poslatog chunka. */
    fun save(context: Context, messageId: String, uploadId: String, lastChunkIndex: Int) {
        // Both values go into one edit, so they are committed together. apply returns at once and
        // writes to disk in the background.
        prefs(context).edit()
            .putString(keyUid(messageId), uploadId)
            .putInt(keyIdx(messageId), lastChunkIndex)
            .apply()
    }

    /** Ključ za šifrovanje medija poruke. */
    fun getMediaKey(context: Context, messageId: String): String? =
        prefs(context).getString(keyKey(messageId), null)

    fun saveMediaKey(context: Context, messageId: String, mediaKey: String) {
        prefs(context).edit().putString(keyKey(messageId), mediaKey).apply()
    }

    fun clear(context: Context, messageId: String) {
        // Removes only this message's three keys, including its media key. Other messages are
        // untouched.
        prefs(context).edit()
            .remove(keyUid(messageId))
            .remove(keyIdx(messageId))
            .remove(keyKey(messageId))
            .apply()
    }

    /** Briše sve ključeve za sve messageId-eve. */
    fun clearAll(context: Context) {
        // Wipes upload state and media keys for every message alike.
        prefs(context).edit().clear().apply()
    }
}
