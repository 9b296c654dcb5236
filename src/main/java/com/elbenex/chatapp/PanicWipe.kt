package com.elbenex.chatapp

import android.content.Context
import java.util.UUID

/**
 * Panic wipe: brisanje svih lokalnih podataka na uređaju i, ako postoji
 * decoy set, aktivacija decoy sesije.
 */
object PanicWipe {

    /**
     * Obriši sve lokalne podatke — poruke, kontakte, medije, session.
     * Ako postoji decoy set, nakon brisanja se aktivira decoy identitet.
     */
    fun wipeEverything(context: Context) {
        // Cleared first so the wipe behaves the same even when it runs from inside a decoy
        // session.
        AppLock.decoySession = false
        // Snimi decoy set PRIJE brisanja
        val decoyContacts = DecoyStore.getContacts(context)
        // The decoy data is read into memory before the stores are cleared, because it is rebuilt
        // from these copies afterwards.
        val decoyMessages = DecoyStore.getAllMessages(context)
        // Decoy messages without any decoy contact are not restored.
        val hasDecoy = decoyContacts.isNotEmpty()
        MessageStore.clearAll(context)
        ContactsManager.clearAll(context)
        MediaFiles.deleteAll(context)
        AvatarStore.deleteAll(context)
        ChatBackgroundStore.delete(context)
        UploadStateStore.clearAll(context)
        SessionManager.logout(context)
        AppLock.disable(context)
        if (hasDecoy) {
            activateDecoy(context, decoyContacts, decoyMessages)
            // The decoy set is removed only after it has been activated, so a later wipe can't
            // activate it a second time.
            DecoyStore.clear(context)
        }
    }

    /**
     * Napravi lažni identitet i popuni ga kontaktima i porukama iz
     * decoy seta — kao da je to pravi račun.
     */
    private fun activateDecoy(
        context: Context,
        decoyContacts: List<DecoyStore.DecoyContact>,
        decoyMessages: List<DecoyStore.DecoyMessage>
    ) {
        // Novi, slučajan, nikad-nigdje-prijavljen identitet (samo na ovom uređaju)
        val decoyIdentity = CryptoManager.generateIdentityKeyPair()
        // Separate key pairs are made for identity and encryption, matching the split
        // SessionManager keeps for a real account.
        val decoyE2e = CryptoManager.generateKeyPair()
        SessionManager.saveIdentity(context, UUID.randomUUID().toString(), decoyIdentity)
        SessionManager.saveKeyPair(
            context,
            decoyE2e.private,
            decoyE2e.public
        )
        // Označi ovaj identitet kao lokalni, neprijavljen na server
        SessionManager.setLocalOnlyIdentity(context, true)

        for (c in decoyContacts) {
            ContactsManager.addContact(context, c.uuid, c.name)
        }
        // One 'now' is captured, so all offsets are relative to the same instant. An offset of 90
        // minutes puts a message 5,400,000 ms in the past.
        val now = System.currentTimeMillis()
        for (m in decoyMessages) {
            // Decoy messages are stored as disappearing. The user's own messages are shown as
            // read, and incoming ones carry no status.
            MessageStore.add(
                context,
                MessageStore.StoredMessage(
                    contactUuid = m.contactUuid,
                    fromMe = m.fromMe,
                    text = m.text,
                    timestamp = now - m.offsetMinutes * 60_000L,
                    disappearing = true,
                    id = UUID.randomUUID().toString(),
                    status = if (m.fromMe) CryptoManager.DecryptedPayload.STATUS_READ else null
                )
            )
        }
    }
}
