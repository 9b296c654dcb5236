/*
 * Keeps the session token, user identity, a legacy EC key pair and user settings in one
 * EncryptedSharedPreferences file, reached only through the private prefs accessor. That accessor
 * builds the encrypted store once per process with double-checked locking, copies values from the
 * old plain preferences file into it, and caches it in a volatile field. Getters read with a fixed
 * default and setters write through apply(), so a write is queued, not finished, when the setter
 * returns. Logout wipes every key in the store.
 */
package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.appcompat.app.AppCompatDelegate
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * SessionManager — sve preferences/secrets u EncryptedSharedPreferences.
 *
 * MasterKey (AES256-GCM) drži key u Android Keystore-u. EncryptedSharedPreferences
 * šifruje i ključeve i vrednosti AES256-SIV (key) + AES256-GCM (value).
 *
 * Migration: pri prvom pristupu čita stare values iz legacy SharedPrefs
 * (chatapp_prefs) i migrira ih u EncryptedSharedPreferences, pa briše stare.
 */
object SessionManager {
    /**
     * Changing this name would start from an empty store, since migration reads only the legacy
     * file.
     */
    private const val SECURE_PREF_NAME = "chatapp_secure_prefs"
    private const val PREF_NAME = "chatapp_prefs" // legacy, samo za migration

    /**
     * Migrated values keep their legacy key names, so these must match the old names for accessors
     * to find them.
     */
    private const val KEY_TOKEN = "token"
    private const val KEY_UUID = "user_uuid"
    private const val KEY_IDENTITY_SEED = "identity_seed"
    private const val KEY_IDENTITY_PUBLIC = "identity_public"
    private const val KEY_LOCAL_ONLY_IDENTITY = "local_only_identity"
    /**
     * Holds Base64 NO_WRAP text of the key's encoded bytes, written by saveKeyPair and parsed by
     * the key getters.
     */
    private const val KEY_PRIVATE_KEY = "private_key"
    private const val KEY_PUBLIC_KEY = "public_key"
    private const val KEY_TTL_DAYS = "ttl_days"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_READ_RECEIPTS = "read_receipts"
    private const val KEY_BUBBLE_IN_COLOR = "bubble_in_color"
    private const val KEY_BUBBLE_OUT_COLOR = "bubble_out_color"
    private const val KEY_AUDIO_MAX_MIN = "audio_max_min"
    private const val KEY_VIDEO_MAX_MIN = "video_max_min"
    private const val KEY_MEDIA_PUBLIC = "media_public"
    private const val KEY_AUTO_DOWNLOAD = "auto_download_media"
    private const val KEY_DATE_FORMAT = "date_format"
    private const val KEY_TIME_24H = "time_24h"
    private const val KEY_SCREEN_SECURITY = "screen_security"
    private const val KEY_APPLOCK_NAG_DISMISSED = "applock_nag_dismissed_forever"
    private const val KEY_APPLOCK_NAG_NEXT_AT = "applock_nag_next_at"
    private const val KEY_FCM_TOKEN = "fcm_token"

    /**
     * ARGB with alpha FF; the hex literal is a Long because it exceeds Int.MAX_VALUE, and toInt()
     * keeps the low 32 bits, giving a negative Int.
     */
    const val DEFAULT_BUBBLE_IN = 0xFFEDEDED.toInt()
    const val DEFAULT_BUBBLE_OUT = 0xFFD2F5C4.toInt()

    @Volatile private var securePrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        // Fast path: once built, the cached store is returned without taking the lock.
        securePrefs?.let { return it }
        synchronized(this) {
            // Re-checked under the lock so two threads that both missed the fast path build the
            // store only once.
            securePrefs?.let { return it }

            // Uses applicationContext so the cached store does not hold the caller's Activity or
            // Service.
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            val encrypted = EncryptedSharedPreferences.create(
                context.applicationContext,
                SECURE_PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            // Migration runs before the store is published, so no caller reads it before legacy
            // values are copied in.
            migrateFromPlainPrefs(context, encrypted)
            securePrefs = encrypted
            return encrypted
        }
    }

    /**
     * Ako postoje legacy "chatapp_prefs", migrira values u novu EncryptedSharedPreferences,
     * pa briše stare. Bezbedno puno puta (idempotent — kasnije puta nema šta da migrira).
     */
    private fun migrateFromPlainPrefs(context: Context, secure: SharedPreferences) {
        val legacy = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // After the first run clears the legacy file, later calls stop here, as does an install
        // with no legacy data.
        if (legacy.all.isEmpty()) return

        val editor = secure.edit()
        for ((key, value) in legacy.all) {
            // Float and string-set values fall into the else branch and are not copied, while the
            // clear below still removes them.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Long -> editor.putLong(key, value)
                else -> {} // ignore
            }
        }
        // Secure values are queued before the legacy file is cleared; both writes use apply() and
        // finish in the background.
        editor.apply()
        legacy.edit().clear().apply()
    }

    // ─── Account / Identity ──────────────────────────────────────

    fun saveIdentity(context: Context, uuid: String, identity: CryptoManager.IdentityKeyPair) {
        // Saves uuid, seed and public key together and resets the local-only flag to false.
        prefs(context).edit()
            .putString(KEY_UUID, uuid)
            .putString(KEY_IDENTITY_SEED, identity.seedBase64)
            .putString(KEY_IDENTITY_PUBLIC, identity.publicKeyBase64)
            .putBoolean(KEY_LOCAL_ONLY_IDENTITY, false)
            .apply()
    }

    fun getUuid(context: Context): String? = prefs(context).getString(KEY_UUID, null)

    fun getIdentitySeed(context: Context): String? = prefs(context).getString(KEY_IDENTITY_SEED, null)

    /**
     * True only when both uuid and seed are stored; the token is not checked, so this is already
     * true after saveIdentity and before saveToken.
     */
    fun hasIdentity(context: Context): Boolean = getUuid(context) != null && getIdentitySeed(context) != null

    fun isLocalOnlyIdentity(context: Context): Boolean = prefs(context).getBoolean(KEY_LOCAL_ONLY_IDENTITY, false)

    fun setLocalOnlyIdentity(context: Context, local: Boolean) {
        // The only setter that can make the flag true; saveIdentity always sets it back to false.
        prefs(context).edit().putBoolean(KEY_LOCAL_ONLY_IDENTITY, local).apply()
    }

    fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun logout(context: Context) {
        // Clears every key, including theme, TTL, colours, media limits, app lock nag state and
        // FCM token, not only session data; the cached securePrefs instance stays in use.
        prefs(context).edit().clear().apply()
    }

    // ─── Legacy EC keypair ───────────────────────────────────────

    fun saveKeyPair(context: Context, privateKey: PrivateKey, publicKey: PublicKey) {
        // getEncoded gives PKCS#8 bytes for a private key and X.509 bytes for a public key, the
        // specs the getters parse.
        val privateBase64 = Base64.encodeToString(privateKey.encoded, Base64.NO_WRAP)
        val publicBase64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        prefs(context).edit()
            .putString(KEY_PRIVATE_KEY, privateBase64)
            .putString(KEY_PUBLIC_KEY, publicBase64)
            .apply()
    }

    fun getPrivateKey(context: Context): PrivateKey? {
        val base64 = prefs(context).getString(KEY_PRIVATE_KEY, null) ?: return null
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        // Null is returned only when nothing is stored; corrupt or non-EC bytes make KeyFactory
        // throw InvalidKeySpecException instead.
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePrivate(PKCS8EncodedKeySpec(bytes))
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun getPublicKey(context: Context): PublicKey? {
        val base64 = prefs(context).getString(KEY_PUBLIC_KEY, null) ?: return null
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(X509EncodedKeySpec(bytes))
    }

    // ─── TTL (poruka auto-delete po danima) ──────────────────────

    fun saveTtlDays(context: Context, days: Int) {
        prefs(context).edit().putInt(KEY_TTL_DAYS, days).apply()
    }

    /**
     * Returns 30 when unset; saveTtlDays stores any Int without a range check.
     */
    fun getTtlDays(context: Context): Int = prefs(context).getInt(KEY_TTL_DAYS, 30)

    // ─── Theme ───────────────────────────────────────────────────

    fun getThemeMode(context: Context): Int {
        // Defaults to MODE_NIGHT_FOLLOW_SYSTEM; setThemeMode stores any Int unchecked.
        return prefs(context).getInt(
            KEY_THEME_MODE,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )
    }

    fun setThemeMode(context: Context, mode: Int) {
        prefs(context).edit().putInt(KEY_THEME_MODE, mode).apply()
    }

    // ─── Privacy ─────────────────────────────────────────────────

    fun isReadReceiptsEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_READ_RECEIPTS, true)

    fun setReadReceiptsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_READ_RECEIPTS, enabled).apply()
    }

    // ─── Chat appearance ─────────────────────────────────────────

    fun getBubbleInColor(context: Context): Int = prefs(context).getInt(KEY_BUBBLE_IN_COLOR, DEFAULT_BUBBLE_IN)

    fun setBubbleInColor(context: Context, color: Int) {
        prefs(context).edit().putInt(KEY_BUBBLE_IN_COLOR, color).apply()
    }

    fun getBubbleOutColor(context: Context): Int = prefs(context).getInt(KEY_BUBBLE_OUT_COLOR, DEFAULT_BUBBLE_OUT)

    fun setBubbleOutColor(context: Context, color: Int) {
        prefs(context).edit().putInt(KEY_BUBBLE_OUT_COLOR, color).apply()
    }

    // ─── Media settings ──────────────────────────────────────────

    fun getAudioMaxMin(context: Context): Int = prefs(context).getInt(KEY_AUDIO_MAX_MIN, 5).coerceIn(1, 20)

    fun setAudioMaxMin(context: Context, min: Int) {
        // Clamped to 1..20 before storing, e.g. 0 becomes 1 and 45 becomes 20; the getter clamps
        // again and defaults to 5.
        prefs(context).edit().putInt(KEY_AUDIO_MAX_MIN, min.coerceIn(1, 20)).apply()
    }

    fun getVideoMaxMin(context: Context): Int = prefs(context).getInt(KEY_VIDEO_MAX_MIN, 1).coerceIn(1, 5)

    fun setVideoMaxMin(context: Context, min: Int) {
        // Video uses 1..5 with default 1; e.g. 8 is stored and read back as 5.
        prefs(context).edit().putInt(KEY_VIDEO_MAX_MIN, min.coerceIn(1, 5)).apply()
    }

    /**
     * Both media flags default to false when unset.
     */
    fun isMediaPublic(context: Context): Boolean = prefs(context).getBoolean(KEY_MEDIA_PUBLIC, false)

    fun setMediaPublic(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MEDIA_PUBLIC, enabled).apply()
    }

    fun isAutoDownloadEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_DOWNLOAD, false)

    fun setAutoDownloadEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, enabled).apply()
    }

    // ─── Formatting ──────────────────────────────────────────────

    fun getDateFormat(context: Context): String = prefs(context).getString(KEY_DATE_FORMAT, "dd.MM.yy.") ?: "dd.MM.yy."

    fun setDateFormat(context: Context, pattern: String) {
        // Stored without validation; getDateFormat falls back to "dd.MM.yy." when unset, and its
        // elvis also covers a null read.
        prefs(context).edit().putString(KEY_DATE_FORMAT, pattern).apply()
    }

    fun isTime24h(context: Context): Boolean = prefs(context).getBoolean(KEY_TIME_24H, true)

    fun setTime24h(context: Context, is24h: Boolean) {
        prefs(context).edit().putBoolean(KEY_TIME_24H, is24h).apply()
    }

    // ─── Security ────────────────────────────────────────────────

    fun isScreenSecurityEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_SCREEN_SECURITY, true)

    fun setScreenSecurityEnabled(context: Context, enabled: Boolean) {
        // Reads true when never set, so a fresh install starts with screen security on.
        prefs(context).edit().putBoolean(KEY_SCREEN_SECURITY, enabled).apply()
    }

    /**
     * False until setAppLockNagDismissedForever; only logout's clear resets it.
     */
    fun isAppLockNagDismissedForever(context: Context): Boolean = prefs(context).getBoolean(KEY_APPLOCK_NAG_DISMISSED, false)

    fun setAppLockNagDismissedForever(context: Context) {
        prefs(context).edit().putBoolean(KEY_APPLOCK_NAG_DISMISSED, true).apply()
    }

    /**
     * 0 when never snoozed, which is earlier than any current time.
     */
    fun getAppLockNagNextAt(context: Context): Long = prefs(context).getLong(KEY_APPLOCK_NAG_NEXT_AT, 0L)

    /**
     * Sakrij app lock nag za nasumičnih 18-22 dana.
     */
    fun snoozeAppLockNag(context: Context) {
        // Inclusive range: one of 18, 19, 20, 21 or 22.
        val days = (18..22).random()
        // Example: 20 days adds 20 × 86,400,000 = 1,728,000,000 ms; the Long literals make the
        // product Long before it is added to the current time.
        val nextAt = System.currentTimeMillis() + days * 24L * 60L * 60L * 1000L
        prefs(context).edit().putLong(KEY_APPLOCK_NAG_NEXT_AT, nextAt).apply()
    }

    // ─── FCM token ───────────────────────────────────────────────

    fun saveFcmToken(context: Context, token: String) {
        // Overwrites any earlier token; getFcmToken returns null until one is saved and again
        // after logout.
        prefs(context).edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    fun getFcmToken(context: Context): String? = prefs(context).getString(KEY_FCM_TOKEN, null)
}
