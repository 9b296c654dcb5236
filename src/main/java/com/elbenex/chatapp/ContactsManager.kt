/*
 * Keeps contacts as one JSON array under a single key in an encrypted preferences file. Every
 * change reads the whole list, builds a changed copy and writes it all back. The preferences
 * object is created on first use and cached. Double-checked locking on a volatile field lets later
 * calls skip the lock. The add, remove, update and migrate methods are synchronized on the object,
 * so their read-change-write sequences cannot interleave and lose each other's edits.
 */
package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson

/** Saved contacts, kept as one Gson list in EncryptedSharedPreferences. */
object ContactsManager {

    private const val PREF_NAME = "chatapp_contacts"
    private const val KEY_CONTACTS = "contacts"
    private val gson = Gson()

    /**
     * The keys are null when a contact was added without them.
     */
    data class Contact(val uuid: String, val name: String, val publicKey: String?, val identityKey: String?)

    @Volatile private var securePrefs: SharedPreferences? = null

    /**
     * The fast path returns the cached instance without locking. The second check inside the lock
     * stops two threads from each building one.
     */
    private fun prefs(context: Context): SharedPreferences {
        securePrefs?.let { return it }
        return synchronized(this) {
            securePrefs ?: run {
                // The application context is used so the cached instance does not hold on to an
                // activity.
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

    private fun save(context: Context, contacts: List<Contact>) {
        // apply updates memory at once and writes to disk later, so a following getContacts
        // already sees the new list.
        prefs(context).edit().putString(KEY_CONTACTS, gson.toJson(contacts)).apply()
    }

    fun getContacts(context: Context): List<Contact> {
        // An empty list is returned until the first save.
        val json = prefs(context).getString(KEY_CONTACTS, null) ?: return emptyList()
        return gson.fromJson(json, Array<Contact>::class.java).toList()
    }

    fun getContact(context: Context, uuid: String): Contact? = getContacts(context).find { it.uuid == uuid }

    /** Adds the contact, or replaces the one with the same uuid in its place. */
    @Synchronized
    fun addContact(context: Context, uuid: String, name: String, publicKey: String? = null, identityKey: String? = null) {
        val contacts = getContacts(context).toMutableList()
        val c = Contact(uuid, name, publicKey, identityKey)
        val i = contacts.indexOfFirst { it.uuid == uuid }
        // Replacing in place keeps the contact's position in the list.
        if (i >= 0) contacts[i] = c else contacts.add(c)
        save(context, contacts)
    }

    @Synchronized
    fun removeContact(context: Context, uuid: String) {
        // An unknown uuid writes back the list unchanged.
        save(context, getContacts(context).filter { it.uuid != uuid })
    }

    /** A null key keeps the one already stored. */
    @Synchronized
    fun updateKeys(context: Context, uuid: String, publicKey: String?, identityKey: String?) {
        save(context, getContacts(context).map {
            // For example, updateKeys(uuid, "k2", null) replaces the public key and keeps the
            // stored identity key.
            if (it.uuid == uuid) it.copy(publicKey = publicKey ?: it.publicKey, identityKey = identityKey ?: it.identityKey) else it
        })
    }

    /** Moves the contact to its new uuid and keys, keeping its name; false when the old uuid is unknown. */
    @Synchronized
    fun migrateContact(context: Context, oldUuid: String, newUuid: String, publicKey: String, identityKey: String): Boolean {
        val contacts = getContacts(context)
        val old = contacts.find { it.uuid == oldUuid } ?: return false
        // Any entry already at newUuid is dropped first, so the list never holds two contacts with
        // that uuid. The old entry is replaced in its own position.
        save(context, contacts.filter { it.uuid != newUuid }.map {
            if (it.uuid == oldUuid) Contact(newUuid, old.name, publicKey, identityKey) else it
        })
        return true
    }

    fun clearAll(context: Context) {
        // Clears every key in this preferences file. The cached instance stays in use.
        prefs(context).edit().clear().apply()
    }
}
