/*
 * Pulls pending messages from the server and decrypts each encrypted payload with the local
 * private key. It checks each payload's signature against the sender's identity key, then applies
 * it locally according to its type. Text, media and contact-share payloads become stored incoming
 * messages and queue a 'delivered' receipt for the sender. Receipt, delete and identity-change
 * payloads only update existing local data. After all payloads are handled, the queued receipts
 * are sent and onComplete reports how many messages were stored and whether anything local
 * changed.
 */
package com.elbenex.chatapp

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elbenex.chatapp.CryptoManager.DecryptedPayload
import com.elbenex.chatapp.MessageStore.StoredMessage

/**
 * Sinhronizacija poruka sa servera: preuzmi poruke, dekriptuj ih,
 * verifikuj potpis, sačuvaj lokalno, i pošalji potvrdu isporuke
 * ('delivered') nazad pošiljaocu.
 */
object MessageSync {

    /**
     * One Gson instance serves both the message-list parsing and the public-key response parsing.
     */
    private val gson = Gson()

    /**
     * newMessagesCount counts only stored messages (text, media, contact share). changed is also
     * true when a receipt, delete or identity change altered local data. The default callback does
     * nothing.
     */
    fun fetchAndStore(context: Context, onComplete: (newMessagesCount: Int, changed: Boolean) -> Unit = { _, _ -> }) {
        // Decoy sesija ne preuzima poruke sa servera
        if (AppLock.decoySession) {
            // The decoy session makes no network call and reports nothing new.
            onComplete(0, false)
            return
        }

        // A missing token or private key ends the sync with (0, false) before any request is made.
        val myToken = SessionManager.getToken(context) ?: return onComplete(0, false)
        val myPrivateKey = SessionManager.getPrivateKey(context) ?: return onComplete(0, false)

        ApiService.fetchMessages(myToken) { success, response ->
            if (!success || response == null) {
                onComplete(0, false)
                return@fetchMessages
            }

            // A response body that is not valid JSON is treated the same as a failed fetch.
            val json = try {
                gson.fromJson(response, JsonObject::class.java)
            } catch (e: Exception) {
                onComplete(0, false)
                return@fetchMessages
            }
            // A response without a "messages" array also reports (0, false).
            val messages = json?.getAsJsonArray("messages") ?: return@fetchMessages onComplete(0, false)

            // An empty batch returns here, so no receipts step runs.
            if (messages.size() == 0) {
                onComplete(0, false)
                return@fetchMessages
            }

            var storedCount = 0
            var otherChanges = false
            // Receipts are only collected during the loop and are sent after every payload has
            // been processed.
            val deliveredConfirmations = mutableListOf<Pair<String, String>>() // (senderUuid, messageId)

            // Entries without an encrypted_payload string are skipped silently. Each payload's
            // work runs inside its own try, so one bad payload drops only itself.
            messages.map { it.asJsonObject }.forEach { msg ->
                val encryptedPayload = msg.get("encrypted_payload")?.asString ?: return@forEach
                try {
                    val received = CryptoManager.decryptPayload(encryptedPayload, myPrivateKey)
                    val payload = received.payload

                    // Verifikuj potpis pošiljaoca (identity ključ iz lokalnog kontakta,
                    // ili sa servera ako ga lokalno nemamo)
                    val identityKey = senderIdentityKey(context, payload.sender)
                    // The key is chosen by the sender the payload claims, so a payload is kept
                    // only if it was signed by that sender's identity key. The check runs on
                    // received.payloadJson as received, not on a re-serialized payload. If no key
                    // can be found, the payload is rejected.
                    if (identityKey == null || !CryptoManager.verifySignature(received.payloadJson, received.signature, identityKey)) {
                        Log.w("ChatApp", "Poruka sa nevalidnim potpisom (tvrdi: ${payload.sender}) — odbačena")
                        return@forEach
                    }

                    when (payload.type) {
                        // A payload with no type is handled as a plain text message.
                        DecryptedPayload.TYPE_MESSAGE, null -> {
                            val text = payload.message ?: return@forEach
                            if (ContactsManager.getContact(context, payload.sender) == null) {
                                // An unknown sender gets a contact named by the first 8 characters
                                // of its UUID, holding the identity key that was just verified.
                                ContactsManager.addContact(context, payload.sender, payload.sender.take(8), null, identityKey)
                            }
                            MessageStore.add(context, StoredMessage(
                                contactUuid = payload.sender,
                                fromMe = false,
                                text = text,
                                timestamp = payload.timestamp,
                                disappearing = false,
                                id = payload.id,
                                replyTo = payload.replyTo,
                                replyPreview = payload.replyPreview
                            ))
                            // The message is counted even without an id, but a receipt is queued
                            // only when an id is present.
                            storedCount++
                            payload.id?.let { deliveredConfirmations.add(payload.sender to it) }
                        }
                        DecryptedPayload.TYPE_MEDIA -> {
                            val blobId = payload.blobId ?: return@forEach
                            val mediaKey = payload.mediaKey ?: return@forEach
                            if (ContactsManager.getContact(context, payload.sender) == null) {
                                ContactsManager.addContact(context, payload.sender, payload.sender.take(8), null, identityKey)
                            }
                            val message = StoredMessage(
                                contactUuid = payload.sender,
                                fromMe = false,
                                text = mediaPlaceholder(payload.mediaMime ?: "image/webp"),
                                timestamp = payload.timestamp,
                                disappearing = false,
                                id = payload.id,
                                replyTo = payload.replyTo,
                                replyPreview = payload.replyPreview,
                                blobId = blobId,
                                mediaKey = mediaKey,
                                mediaHash = payload.mediaHash,
                                mediaMime = payload.mediaMime ?: "image/webp",
                                thumb = payload.thumb,
                                durationMs = payload.durationMs
                            )
                            MessageStore.add(context, message)
                            storedCount++
                            payload.id?.let { deliveredConfirmations.add(payload.sender to it) }
                            // The download starts only after the message is stored, and receives
                            // that same StoredMessage.
                            if (SessionManager.isAutoDownloadEnabled(context)) {
                                DownloadManager.start(context, payload.sender, message)
                            }
                        }
                        DecryptedPayload.TYPE_RECEIPT -> {
                            val refId = payload.refId ?: return@forEach
                            val status = payload.status ?: return@forEach
                            // This updates the status of our outgoing message refId in the
                            // sender's conversation. Receipts never queue a receipt of their own,
                            // so two devices cannot trade receipts endlessly.
                            if (MessageStore.updateOutgoingStatus(context, payload.sender, refId, status)) {
                                otherChanges = true
                            }
                        }
                        DecryptedPayload.TYPE_DELETE -> {
                            val refId = payload.refId ?: return@forEach
                            // changed is set only if markDeleted reports that a message was
                            // actually marked.
                            if (MessageStore.markDeleted(context, payload.sender, refId)) {
                                otherChanges = true
                            }
                        }
                        DecryptedPayload.TYPE_IDENTITY_CHANGE -> {
                            val newUuid = payload.newUuid ?: return@forEach
                            val newPublicKey = payload.newPublicKey ?: return@forEach
                            val newIdentityKey = payload.newIdentityKey ?: return@forEach
                            // All three new values are required. The conversation and avatar move
                            // to newUuid only when the contact migration reports success. The new
                            // keys are trusted because the payload was signed by the old identity
                            // key.
                            if (ContactsManager.migrateContact(context, payload.sender, newUuid, newPublicKey, newIdentityKey)) {
                                MessageStore.migrateConversation(context, payload.sender, newUuid)
                                AvatarStore.migrate(context, payload.sender, newUuid)
                                Log.d("ChatApp", "Kontakt promenio identitet: ${payload.sender.take(8)} → ${newUuid.take(8)}")
                                otherChanges = true
                            }
                        }
                        DecryptedPayload.TYPE_CONTACT -> {
                            val sharedUuid = payload.contactUuid ?: return@forEach
                            if (ContactsManager.getContact(context, payload.sender) == null) {
                                ContactsManager.addContact(context, payload.sender, payload.sender.take(8), null, identityKey)
                            }
                            MessageStore.add(context, StoredMessage(
                                contactUuid = payload.sender,
                                fromMe = false,
                                text = payload.message ?: sharedUuid.take(8),
                                timestamp = payload.timestamp,
                                disappearing = false,
                                id = payload.id,
                                sharedContactUuid = sharedUuid
                            ))
                            storedCount++
                            payload.id?.let { deliveredConfirmations.add(payload.sender to it) }
                        }
                        else -> Log.d("ChatApp", "Nepoznat tip payload-a '${payload.type}' — preskočen")
                    }
                } catch (e: Exception) {
                    // Failures in decryption, verification or storage are logged, and the loop
                    // moves on to the next payload.
                    Log.e("ChatApp", "Dekriptovanje neuspješno: ${e.message}")
                }
            }

            // Pošalji potvrde isporuke
            val myUuid = SessionManager.getUuid(context)
            // Without our own UUID no receipts go out, but everything stored above stays stored.
            if (myUuid != null) {
                // Each queued pair is sent separately, so three messages from one sender produce
                // three receipts.
                deliveredConfirmations.forEach { (senderUuid, messageId) ->
                    MessageSender.send(
                        context = context,
                        recipientUuid = senderUuid,
                        payload = DecryptedPayload(
                            sender = myUuid,
                            type = DecryptedPayload.TYPE_RECEIPT,
                            timestamp = System.currentTimeMillis(),
                            refId = messageId,
                            status = DecryptedPayload.STATUS_DELIVERED
                        )
                    )
                }
            }

            // Example: two texts plus one receipt that updated a status gives (2, true). A batch
            // holding only such receipts gives (0, true).
            onComplete(storedCount, storedCount > 0 || otherChanges)
        }
    }

    /**
     * Dohvata identity public key za pošiljaoca — iz lokalnog kontakta ako postoji,
     * ili sa servera (i ažurira ključeve kontakta ako on već postoji).
     */
    private fun senderIdentityKey(context: Context, senderUuid: String): String? {
        // A local contact's identity key always wins. The server is asked only when the contact is
        // missing or has no identity key.
        ContactsManager.getContact(context, senderUuid)?.identityKey?.let { return it }

        // A failed lookup returns null, which makes the caller reject the message.
        val keysResponse = ApiService.getPublicKeySync(senderUuid) ?: return null
        val json = try {
            gson.fromJson(keysResponse, JsonObject::class.java)
        } catch (e: Exception) {
            return null
        }
        // The identity key is mandatory; a JSON null counts as absent.
        val identityKey = json?.get("identity_public_key")?.takeUnless { it.isJsonNull }?.asString ?: return null
        // The encryption key may be absent or a JSON null. It is passed on as null to updateKeys.
        val encryptionKey = json.get("public_key")?.takeUnless { it.isJsonNull }?.asString

        // Only an existing contact (one that lacked an identity key) gets its keys updated here. A
        // new sender's contact is created later in fetchAndStore with the returned key.
        if (ContactsManager.getContact(context, senderUuid) != null) {
            ContactsManager.updateKeys(context, senderUuid, encryptionKey, identityKey)
        }
        return identityKey
    }

    /**
     * Only the prefix of the MIME type decides. Image types and anything unrecognised get the
     * camera placeholder.
     */
    fun mediaPlaceholder(mime: String): String = when {
        mime.startsWith("audio") -> "🎤"
        mime.startsWith("video") -> "🎥"
        else -> "📷"
    }
}
