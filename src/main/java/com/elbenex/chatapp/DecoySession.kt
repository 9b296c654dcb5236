package com.elbenex.chatapp

import android.content.Context

import java.util.UUID

/**
 * Replaces the visible contacts and messages with the fabricated ones from DecoyStore.
 */
object DecoySession {

    /**
     * Destructive. All existing messages and contacts are wiped before the decoy data is written,
     * and nothing here keeps a copy of them.
     */
    fun materialize(context: Context) {
        MessageStore.clearAll(context)
        ContactsManager.clearAll(context)

        // Contacts first — every message must map to a contact.
        for (c in DecoyStore.getContacts(context)) {
            ContactsManager.addContact(context, c.uuid, c.name)
        }

        // Messages: timestamp = now minus its offset, so the demo always looks recent.
        val now = System.currentTimeMillis()
        // Each message is placed offsetMinutes before now. For example, an offset of 90 gives now
        // − 5,400,000 ms.
        for (m in DecoyStore.getAllMessages(context)) {
            // Every message gets a new random messageId on each run. Outgoing messages are marked
            // "read", and incoming ones carry no status.
            MessageStore.add(context, MessageStore.StoredMessage(
                contactUuid = m.contactUuid,
                fromMe = m.fromMe,
                text = m.text,
                timestamp = now - (m.offsetMinutes * 60_000L),
                delivered = true,
                id = UUID.randomUUID().toString(),
                status = if (m.fromMe) CryptoManager.DecryptedPayload.STATUS_READ else null
            ))
        }
    }
}
