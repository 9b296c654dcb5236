/*
 * Stores each chat as a time-sorted JSON array in encrypted preferences and edits it by reading
 * the whole list, transforming it and writing it back. Readers parse the stored JSON on every
 * call. The @Synchronized writers hold the object's lock across their read-modify-write. Writes
 * use apply(), so the preference map changes at once and reaches disk later. Summaries and unread
 * counts are worked out from the stored lists each time rather than kept.
 */
package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.elbenex.chatapp.CryptoManager.DecryptedPayload
import com.google.gson.Gson
import java.io.File

/**
 * Conversations, one Gson list per contact (key "conv_<uuid>") in EncryptedSharedPreferences, plus
 * the set of contacts flagged unread by hand. Gson leaves fields absent from the JSON at
 * false/0/null, not at the Kotlin defaults.
 */
object MessageStore {

    private const val PREF_NAME = "chatapp_messages"
    private const val CONV_PREFIX = "conv_"
    private const val KEY_MANUAL_UNREAD = "manual_unread"
    private val gson = Gson()

    /**
     * A data class's equality covers only its constructor fields. So update() and remove() compare
     * stored content and ignore the transient view flags in the body.
     */
    data class StoredMessage(
        val contactUuid: String,
        val fromMe: Boolean,
        val text: String,
        val timestamp: Long,
        val id: String? = null,
        val status: String? = null,
        val replyTo: String? = null,
        val replyPreview: String? = null,
        val blobId: String? = null,
        val mediaKey: String? = null,
        val mediaHash: String? = null,
        val mediaMime: String? = null,
        val thumb: String? = null,
        val durationMs: Long? = null,
        val sharedContactUuid: String? = null,
        val localMediaPath: String? = null,
        val deleted: Boolean = false,
        /** 0 = none, 1 = uploading, 2 = failed. */
        val sendState: Int = 0,
        val mediaPurged: Boolean? = false,
        val disappearing: Boolean = false,
        val delivered: Boolean = false,
        /** Incoming messages stay unread until markRead. */
        val read: Boolean = false
    ) {
        // Shown by the chat screen only; never stored.
        @Transient var isNew: Boolean = false
        @Transient var highlighted: Boolean = false
        @Transient var uploadPct: Int = 0
        @Transient var downloadPct: Int = 0
    }

    /**
     * Built for each conversation from its last element. That element is the newest as long as
     * add() and migrateConversation() have kept the list sorted by timestamp.
     */
    data class ConversationSummary(
        val lastText: String?,
        val lastTimestamp: Long,
        val lastFromMe: Boolean,
        val lastDeleted: Boolean,
        val unread: Int
    )

    @Volatile private var securePrefs: SharedPreferences? = null

    /**
     * Double-checked initialisation: only the first caller builds the master key and opens the
     * encrypted file, and it does so under the lock. The application context is passed so the
     * singleton holds no activity.
     */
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

    /**
     * A missing key reads as an empty conversation.
     */
    private fun parse(json: String?): List<StoredMessage> =
        if (json == null) emptyList() else gson.fromJson(json, Array<StoredMessage>::class.java).toList()

    fun getMessages(context: Context, contactUuid: String): List<StoredMessage> =
        parse(prefs(context).getString(CONV_PREFIX + contactUuid, null))

    private fun save(context: Context, contactUuid: String, messages: List<StoredMessage>) {
        prefs(context).edit().putString(CONV_PREFIX + contactUuid, gson.toJson(messages)).apply()
    }

    /** Every stored conversation: contact uuid -> its messages. */
    private fun conversations(context: Context): Map<String, List<StoredMessage>> =
        prefs(context).all.filterKeys { it.startsWith(CONV_PREFIX) }
            .map { (k, v) -> k.removePrefix(CONV_PREFIX) to parse(v as String) }.toMap()

    /** Applies [change] to each message of the conversation; saves and returns true if any changed. */
    @Synchronized
    private fun update(context: Context, contactUuid: String, change: (StoredMessage) -> StoredMessage): Boolean {
        // Comparing the mapped list with the old one skips the write when [change] returned every
        // message unchanged. This is what makes the Boolean tell callers whether a target was
        // found and altered.
        val old = getMessages(context, contactUuid)
        val new = old.map(change)
        if (new == old) return false
        save(context, contactUuid, new)
        return true
    }

    /** Stores the message in time order; a message whose id is already stored is ignored. */
    @Synchronized
    fun add(context: Context, message: StoredMessage) {
        val messages = getMessages(context, message.contactUuid)
        // Messages without an id are never deduplicated. A repeated id, such as the same message
        // received twice, leaves the list untouched.
        if (message.id != null && messages.any { it.id == message.id }) return
        // sortedBy is stable, so messages with equal timestamps keep their insertion order.
        save(context, message.contactUuid, (messages + message).sortedBy { it.timestamp })
    }

    /**
     * Counts only incoming messages not yet marked read. The manual unread flag is kept separately
     * and adds nothing to this number.
     */
    private fun unreadOf(messages: List<StoredMessage>) = messages.count { !it.fromMe && !it.read }

    fun conversationSummaries(context: Context): Map<String, ConversationSummary> =
        conversations(context).filterValues { it.isNotEmpty() }.mapValues { (_, messages) ->
            val last = messages.last()
            ConversationSummary(last.text, last.timestamp, last.fromMe, last.deleted, unreadOf(messages))
        }

    fun unreadCount(context: Context, contactUuid: String): Int = unreadOf(getMessages(context, contactUuid))

    fun totalUnread(context: Context): Int = conversations(context).values.sumOf { unreadOf(it) }

    fun manualUnreadSet(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_MANUAL_UNREAD, null)?.toSet() ?: emptySet()

    @Synchronized
    fun setManualUnread(context: Context, contactUuid: String, unread: Boolean) {
        // The stored set is copied before editing and then written back as a whole.
        val set = manualUnreadSet(context).toMutableSet()
        if (unread) set.add(contactUuid) else set.remove(contactUuid)
        prefs(context).edit().putStringSet(KEY_MANUAL_UNREAD, set).apply()
    }

    /** Marks every incoming message read and clears the manual unread flag. */
    fun markRead(context: Context, contactUuid: String) {
        // Only incoming unread messages are copied, so a conversation that is already fully read
        // is not rewritten.
        update(context, contactUuid) { if (!it.fromMe && !it.read) it.copy(read = true) else it }
        setManualUnread(context, contactUuid, false)
    }

    fun deleteConversation(context: Context, contactUuid: String) {
        prefs(context).edit().remove(CONV_PREFIX + contactUuid).apply()
        setManualUnread(context, contactUuid, false)
    }

    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** Removes the message from its conversation (delete for me). */
    @Synchronized
    fun remove(context: Context, message: StoredMessage) {
        // Every stored message equal to [message] in all constructor fields is dropped, so exact
        // duplicates go together.
        save(context, message.contactUuid, getMessages(context, message.contactUuid).filter { it != message })
    }

    /**
     * Returns false when no message has refId or it is already deleted. The message stays in the
     * list with only its deleted flag set.
     */
    fun markDeleted(context: Context, contactUuid: String, refId: String): Boolean =
        update(context, contactUuid) { if (it.id == refId && !it.deleted) it.copy(deleted = true) else it }

    /** Sets a receipt's status on the user's own message; "read" is never turned back to "delivered". */
    fun updateOutgoingStatus(context: Context, contactUuid: String, refId: String, status: String): Boolean =
        update(context, contactUuid) {
            // For example, an own message at STATUS_READ that gets a late STATUS_DELIVERED keeps
            // STATUS_READ. One at STATUS_DELIVERED that gets STATUS_READ moves up.
            if (it.fromMe && it.id == refId && !(it.status == DecryptedPayload.STATUS_READ && status == DecryptedPayload.STATUS_DELIVERED))
                it.copy(status = status) else it
        }

    fun updateSendFailed(context: Context, contactUuid: String, msgId: String) {
        update(context, contactUuid) { if (it.id == msgId) it.copy(sendState = 2) else it }
    }

    /** Marks a failed upload as uploading again. */
    fun updateSendRetry(context: Context, contactUuid: String, msgId: String) {
        update(context, contactUuid) { if (it.id == msgId) it.copy(sendState = 1) else it }
    }

    fun updateSendSuccess(
        context: Context, contactUuid: String, msgId: String,
        blobId: String, mediaKey: String, hash: String, path: String
    ) {
        update(context, contactUuid) {
            // The send state returns to none, and the blob id, media key, hash and local path are
            // recorded in one write.
            if (it.id == msgId) it.copy(sendState = 0, blobId = blobId, mediaKey = mediaKey, mediaHash = hash, localMediaPath = path) else it
        }
    }

    fun updateMediaPath(context: Context, contactUuid: String, msgId: String, path: String?) {
        update(context, contactUuid) { if (it.id == msgId) it.copy(localMediaPath = path) else it }
    }

    /** Moves the conversation (and its manual unread flag) to the contact's new uuid. */
    @Synchronized
    fun migrateConversation(context: Context, oldUuid: String, newUuid: String) {
        // Moved messages take the new uuid, are merged with any already stored under it, and are
        // sorted by time again.
        val moved = getMessages(context, oldUuid).map { it.copy(contactUuid = newUuid) }
        save(context, newUuid, (getMessages(context, newUuid) + moved).sortedBy { it.timestamp })
        // The old key is removed only after the merged list has been saved under the new one.
        prefs(context).edit().remove(CONV_PREFIX + oldUuid).apply()
        // The manual unread flag moves only if the old uuid had one. Both calls re-enter this
        // object's lock, which Kotlin's @Synchronized allows.
        if (oldUuid in manualUnreadSet(context)) {
            setManualUnread(context, oldUuid, false)
            setManualUnread(context, newUuid, true)
        }
    }

    /** (contact uuid, file name under MediaFiles' folder) for each message with a local file. */
    fun allMediaRefs(context: Context): List<Pair<String, String>> =
        conversations(context).flatMap { (uuid, messages) ->
            messages.mapNotNull { m -> m.localMediaPath?.let { uuid to File(it).name } }
        }

    /**
     * Clears the paths recorded in messages; the files themselves are not touched here.
     */
    fun clearLocalMediaPaths(context: Context, contactUuid: String) {
        update(context, contactUuid) { if (it.localMediaPath != null) it.copy(localMediaPath = null) else it }
    }

    fun clearMissingMediaPaths(context: Context) {
        conversations(context).keys.forEach { uuid ->
            update(context, uuid) {
                // Only paths whose file is gone are cleared. Each conversation gets its own update
                // call and is written only if something changed.
                if (it.localMediaPath != null && !File(it.localMediaPath).exists()) it.copy(localMediaPath = null) else it
            }
        }
    }
}
