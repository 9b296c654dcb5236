package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.util.UUID

/**
 * The decoy set: fabricated contacts and their messages (direction plus an age in minutes), kept as
 * Gson lists in EncryptedSharedPreferences, with the time of the last edit and the stale nag's
 * snooze.
 */
object DecoyStore {

    private const val PREF_NAME = "chatapp_decoy"
    private const val KEY_CONTACTS = "contacts"
    private const val KEY_MESSAGES = "messages"
    private const val KEY_EDITED_AT = "edited_at"
    private const val KEY_STALE_NAG_NEXT_AT = "stale_nag_next_at"
    /** A decoy set not edited for this long (or never) counts as stale. */
    private const val STALE_AFTER_MS = 30 * 24L * 60L * 60L * 1000L
    private val gson = Gson()

    data class DecoyContact(val uuid: String, val name: String)

    data class DecoyMessage(val contactUuid: String, val fromMe: Boolean, val text: String, val offsetMinutes: Long)

    @Volatile private var securePrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        securePrefs?.let { return it }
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

    fun getContacts(context: Context): List<DecoyContact> =
        prefs(context).getString(KEY_CONTACTS, null)?.let { gson.fromJson(it, Array<DecoyContact>::class.java).toList() } ?: emptyList()

    fun getAllMessages(context: Context): List<DecoyMessage> =
        prefs(context).getString(KEY_MESSAGES, null)?.let { gson.fromJson(it, Array<DecoyMessage>::class.java).toList() } ?: emptyList()

    fun getMessages(context: Context, contactUuid: String): List<DecoyMessage> =
        getAllMessages(context).filter { it.contactUuid == contactUuid }

    /** Saves the given lists (null = unchanged) and stamps the edit time. */
    private fun save(context: Context, contacts: List<DecoyContact>? = null, messages: List<DecoyMessage>? = null) {
        val e = prefs(context).edit().putLong(KEY_EDITED_AT, System.currentTimeMillis())
        if (contacts != null) e.putString(KEY_CONTACTS, gson.toJson(contacts))
        if (messages != null) e.putString(KEY_MESSAGES, gson.toJson(messages))
        e.apply()
    }

    fun addContact(context: Context, name: String): DecoyContact {
        val c = DecoyContact(UUID.randomUUID().toString(), name)
        save(context, contacts = getContacts(context) + c)
        return c
    }

    fun renameContact(context: Context, uuid: String, name: String) {
        save(context, contacts = getContacts(context).map { if (it.uuid == uuid) it.copy(name = name) else it })
    }

    /** Removes the contact and its messages. */
    fun removeContact(context: Context, uuid: String) {
        save(context, getContacts(context).filter { it.uuid != uuid }, getAllMessages(context).filter { it.contactUuid != uuid })
    }

    fun addMessage(context: Context, message: DecoyMessage) {
        save(context, messages = getAllMessages(context) + message)
    }

    fun removeMessage(context: Context, message: DecoyMessage) {
        save(context, messages = getAllMessages(context) - message)
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * The decoy set was never edited (the nag is the editor's only way in), or not for STALE_AFTER_MS.
     * Never on the local-only identity that a wipe leaves, which must look like an ordinary app.
     */
    fun isStale(context: Context): Boolean {
        if (SessionManager.isLocalOnlyIdentity(context)) return false
        val editedAt = prefs(context).getLong(KEY_EDITED_AT, 0L)
        return editedAt == 0L || System.currentTimeMillis() - editedAt > STALE_AFTER_MS
    }

    fun getStaleNagNextAt(context: Context): Long = prefs(context).getLong(KEY_STALE_NAG_NEXT_AT, 0L)

    /** Holds the nag back for a random 18-22 days, as SessionManager.snoozeAppLockNag does. */
    fun snoozeStaleNag(context: Context) {
        val nextAt = System.currentTimeMillis() + (18..22).random() * 24L * 60L * 60L * 1000L
        prefs(context).edit().putLong(KEY_STALE_NAG_NEXT_AT, nextAt).apply()
    }
}
