/*
 * Keeps the app's PIN-lock settings and session state in one process-wide object backed by
 * encrypted shared preferences. Three independent PINs (primary, decoy, duress) are each stored as
 * a random 16-byte salt plus a PBKDF2-SHA256 hash. Verifying a PIN re-derives the hash with the
 * stored salt and compares the bytes in constant time. Lock timing rests on three volatile fields:
 * onAppBackgrounded stamps the time, shouldLockOnForeground compares the elapsed time with the
 * configured timeout, and markUnlocked clears the lock and restarts the window. Every stored value
 * is reached through prefs, which builds the encrypted store once and caches it.
 */
package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * App-level PIN lock with:
 * - PIN stored as PBKDF2 (SHA-256, 120k iters) hash + random salt in EncryptedSharedPreferences.
 * - Configurable idle timeout via getTimeoutMs().
 * - Optional biometric unlock flag.
 * - Decoy PIN: secondary PIN that unlocks a decoy session.
 * - Duress PIN: tertiary PIN that is checked separately from the primary PIN.
 * - Panic wipe threshold: number of consecutive wrong PINs that is tracked and stored.
 *
 * The gating is in AppLockActivity.
 */
object AppLock {

    private const val PREF_NAME = "chatapp_applock"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PIN_SALT = "pin_salt"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_TIMEOUT_MS = "timeout_ms"
    private const val KEY_BIOMETRIC = "biometric_enabled"
    private const val KEY_DECOY_PIN_HASH = "decoy_pin_hash"
    private const val KEY_DECOY_PIN_SALT = "decoy_pin_salt"
    private const val KEY_DURESS_PIN_HASH = "duress_pin_hash"
    private const val KEY_DURESS_PIN_SALT = "duress_pin_salt"
    private const val KEY_PANIC_WIPE_THRESHOLD = "panic_wipe_threshold"
    private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
    /**
     * At 120,000 iterations each derivation is costly, so every set or verify call is slow; the
     * lock screen runs verification off the UI thread.
     */
    private const val PBKDF2_ITERATIONS = 120_000
    /**
     * A 256-bit derived key yields 32-byte hashes for all three PINs.
     */
    private const val KEY_LEN_BITS = 256

    // Default idle timeout: 5 minutes.
    private const val DEFAULT_TIMEOUT_MS: Long = 5 * 60_000L

    /**
     * Idle-timeout choices in milliseconds; 0 means lock on every background, because
     * onAppBackgrounded sets sessionLocked at once when the timeout is zero.
     */
    val TIMEOUT_OPTIONS_MS = longArrayOf(0L, 60_000L, 5 * 60_000L, 15 * 60_000L)
    /**
     * Wrong-PIN threshold choices; 0 turns the wipe off, since the lock screen only wipes when the
     * threshold is above zero.
     */
    val PANIC_WIPE_OPTIONS = intArrayOf(0, 5, 10)

    /** Set to true when unlocked via decoy PIN. */
    @Volatile var decoySession: Boolean = false

    /** True when the user must re-authenticate before the next screen shows. */
    @Volatile var sessionLocked: Boolean = false

    /** Wall-clock time of the last background or unlock. */
    @Volatile var lastBackgroundAt: Long = 0L

    /**
     * Cached encrypted store, null until the first prefs call builds it.
     */
    @Volatile private var securePrefs: SharedPreferences? = null

    /**
     * Double-checked lazy init: the unsynchronized read serves the common case, and the second
     * check inside the lock stops two threads from each building a MasterKey and store. Using the
     * application context keeps the cached singleton from holding an Activity.
     */
    private fun prefs(context: Context): SharedPreferences {
        securePrefs?.let { return it }
        synchronized(this) {
            securePrefs?.let { return it }
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val prefs = EncryptedSharedPreferences.create(
                context.applicationContext,
                PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            securePrefs = prefs
            return prefs
        }
    }

    // ---- configuration ----

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false) && prefs(context).contains(KEY_PIN_HASH)

    /**
     * Falls back to five minutes when no timeout is saved, including after disable has cleared the
     * store.
     */
    fun getTimeoutMs(context: Context): Long =
        prefs(context).getLong(KEY_TIMEOUT_MS, DEFAULT_TIMEOUT_MS)

    fun setTimeoutMs(context: Context, ms: Long) {
        prefs(context).edit().putLong(KEY_TIMEOUT_MS, ms).apply()
    }

    fun isBiometricEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BIOMETRIC, false)

    fun setBiometricEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
    }

    // ---- primary PIN ----

    fun setPin(context: Context, pin: String) {
        // A fresh salt on every call means re-setting the same PIN stores a different hash. Salt,
        // hash and the enabled flag go out in one edit, so isEnabled never sees a flag without its
        // hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt)
        prefs(context).edit()
            .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .putBoolean(KEY_ENABLED, true)
            .apply()
    }

    /**
     * Returns false when no primary PIN is stored. Otherwise the entered text is derived with the
     * stored salt, e.g. "1234" becomes 32 bytes, which must equal the stored 32 bytes exactly.
     */
    fun verifyPin(context: Context, pin: String): Boolean {
        val saltB64 = prefs(context).getString(KEY_PIN_SALT, null) ?: return false
        val hashB64 = prefs(context).getString(KEY_PIN_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        val actual = pbkdf2(pin, salt)
        return constantTimeEquals(expected, actual)
    }

    // ---- decoy PIN ----

    fun isDecoyPinSet(context: Context): Boolean =
        prefs(context).contains(KEY_DECOY_PIN_HASH)

    fun setDecoyPin(context: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt)
        prefs(context).edit()
            .putString(KEY_DECOY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_DECOY_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
        // Biometric cannot be used with a decoy PIN — force off to avoid bypass.
        setBiometricEnabled(context, false)
    }

    fun verifyDecoyPin(context: Context, pin: String): Boolean {
        val saltB64 = prefs(context).getString(KEY_DECOY_PIN_SALT, null) ?: return false
        val hashB64 = prefs(context).getString(KEY_DECOY_PIN_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        val actual = pbkdf2(pin, salt)
        return constantTimeEquals(expected, actual)
    }

    /**
     * Removes salt and hash together, so isDecoyPinSet turns false and hasSecretPin then depends
     * only on the duress PIN.
     */
    fun removeDecoyPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_DECOY_PIN_HASH)
            .remove(KEY_DECOY_PIN_SALT)
            .apply()
    }

    // ---- duress PIN ----

    fun isDuressPinSet(context: Context): Boolean =
        prefs(context).contains(KEY_DURESS_PIN_HASH)

    fun setDuressPin(context: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt)
        prefs(context).edit()
            .putString(KEY_DURESS_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_DURESS_PIN_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
            .apply()
        // As with the decoy PIN, biometric unlock is switched off, because a biometric success
        // always takes the real unlock path.
        setBiometricEnabled(context, false)
    }

    /**
     * Same derivation as verifyPin against the duress salt and hash. The lock screen calls it only
     * after the primary and decoy checks fail, so text matching the primary PIN never reaches it.
     */
    fun verifyDuressPin(context: Context, pin: String): Boolean {
        val saltB64 = prefs(context).getString(KEY_DURESS_PIN_SALT, null) ?: return false
        val hashB64 = prefs(context).getString(KEY_DURESS_PIN_HASH, null) ?: return false
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val expected = Base64.decode(hashB64, Base64.NO_WRAP)
        val actual = pbkdf2(pin, salt)
        return constantTimeEquals(expected, actual)
    }

    fun removeDuressPin(context: Context) {
        prefs(context).edit()
            .remove(KEY_DURESS_PIN_HASH)
            .remove(KEY_DURESS_PIN_SALT)
            .apply()
    }

    fun hasSecretPin(context: Context): Boolean =
        isDecoyPinSet(context) || isDuressPinSet(context)

    // ---- panic wipe threshold ----

    fun getPanicWipeThreshold(context: Context): Int =
        prefs(context).getInt(KEY_PANIC_WIPE_THRESHOLD, 0)

    fun setPanicWipeThreshold(context: Context, attempts: Int) {
        prefs(context).edit().putInt(KEY_PANIC_WIPE_THRESHOLD, attempts).apply()
    }

    /**
     * Persists the running count and returns the new total, e.g. a stored 4 becomes 5, which the
     * lock screen then compares with the threshold.
     */
    fun registerFailedAttempt(context: Context): Int {
        val n = prefs(context).getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        prefs(context).edit().putInt(KEY_FAILED_ATTEMPTS, n).apply()
        return n
    }

    /**
     * Called on every matching PIN, so the counter only measures consecutive failures.
     */
    fun resetFailedAttempts(context: Context) {
        prefs(context).edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply()
    }

    /**
     * Clearing the whole store removes every PIN, the timeout, the biometric flag, the threshold
     * and the counter, so isEnabled becomes false. The in-memory session fields live outside the
     * store and are reset by hand.
     */
    fun disable(context: Context) {
        prefs(context).edit().clear().apply()
        sessionLocked = false
        lastBackgroundAt = 0L
        decoySession = false
    }

    // ---- session/timeout state ----

    /** Call from AppLockActivity after successful unlock. */
    fun markUnlocked() {
        // Stamping the current time restarts the idle window, so a background right after
        // unlocking is measured from this moment.
        sessionLocked = false
        lastBackgroundAt = System.currentTimeMillis()
    }

    /** Starts the idle window when the app goes to the background. */
    fun onAppBackgrounded(context: Context) {
        // With the lock off, no background time is recorded.
        if (!isEnabled(context)) return
        lastBackgroundAt = System.currentTimeMillis()
        if (getTimeoutMs(context) == 0L) {
            sessionLocked = true // user requested "always lock"
        }
    }

    /**
     * Should the user be blocked on the lock screen when the app comes to the foreground?
     */
    fun shouldLockOnForeground(context: Context): Boolean {
        if (!isEnabled(context)) return false
        if (sessionLocked) return true
        val ts = lastBackgroundAt
        // Zero means no unlock or background has been recorded in this process, such as on a cold
        // start or after disable, so the app locks.
        if (ts == 0L) {
            sessionLocked = true
            return true
        }
        val elapsed = System.currentTimeMillis() - ts
        // Example: with a 300,000 ms timeout, returning 299,999 ms after backgrounding stays open
        // and returning at 300,000 ms locks. Setting sessionLocked keeps the lock in place until
        // markUnlocked.
        if (elapsed >= getTimeoutMs(context)) {
            sessionLocked = true
            return true
        }
        return false
    }

    // ---- crypto helpers ----

    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(
            pin.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LEN_BITS
        )
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // Returns the raw derived key bytes, which callers store or compare as the hash.
        return factory.generateSecret(spec).encoded
    }

    /**
     * ORs the XOR of every byte pair instead of stopping at the first mismatch, so the time taken
     * does not depend on where the arrays differ; the size check reveals only the length.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    // ---- suppress lock ----

    /** Flag to skip the next automatic lock. */
    @Volatile var suppressNextLock: Boolean = false
}
