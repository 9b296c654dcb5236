package com.elbenex.chatapp

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Šifriranje i slanje poruke: pronađi ključ primatelja, šifriraj payload i pošalji ga serveru.
 */
object MessageSender {

    private val gson = Gson()

    /**
     * @param onDone callback s uspjehom (true) ili greškom (false).
     * Ako nema ključa za primatelja ili je druga greška, javlja false.
     */
    fun send(
        context: Context,
        recipientUuid: String,
        payload: CryptoManager.DecryptedPayload,
        onDone: (Boolean) -> Unit = {}
    ) {
        // Decoy sesija: ništa se ne šalje, samo se javi uspjeh.
        if (AppLock.decoySession) { onDone(true); return }
        val token = SessionManager.getToken(context)
        // Without a token or identity seed nothing can be sent, so failure is reported straight
        // away.
        if (token == null) { onDone(false); return }
        val mySeedB64 = SessionManager.getIdentitySeed(context)
        if (mySeedB64 == null) { onDone(false); return }
        val ttlDays = SessionManager.getTtlDays(context)
        val contact = ContactsManager.getContact(context, recipientUuid)

        // Ključ je u cacheu: odmah šalji.
        val cachedKey = contact?.publicKey
        // A cached key is used without checking the server, so a changed key only takes effect
        // once the cache is updated.
        if (cachedKey != null) {
            encryptAndSend(context, token, recipientUuid, payload, cachedKey, mySeedB64, ttlDays, onDone)
            return
        }

        // Nema cachea -> dohvati sa servera i keširaj
        ApiService.getPublicKey(recipientUuid) { success, responseJson ->
            val json = if (success && responseJson != null) {
                // A malformed response is treated like a missing key rather than thrown.
                try { gson.fromJson(responseJson, JsonObject::class.java) } catch (e: Exception) { null }
            } else null
            // A JSON null counts as a missing key.
            val recipientKey = json?.get("public_key")?.takeUnless { it.isJsonNull }?.asString
            val recipientIdentity = json?.get("identity_public_key")?.takeUnless { it.isJsonNull }?.asString

            // Without a public_key the send fails; identity_public_key alone is not enough.
            if (recipientKey == null) {
                Log.w("ChatApp", "MessageSender: nema ključa za $recipientUuid")
                onDone(false)
                return@getPublicKey
            }

            // Keširaj ako kontakt već postoji
            if (ContactsManager.getContact(context, recipientUuid) != null) {
                ContactsManager.updateKeys(context, recipientUuid, recipientKey, recipientIdentity)
            }

            // Runs inside the ApiService callback, on whatever thread that callback uses.
            encryptAndSend(context, token, recipientUuid, payload, recipientKey, mySeedB64, ttlDays, onDone)
        }
    }

    private fun encryptAndSend(
        context: Context,
        token: String,
        recipientUuid: String,
        payload: CryptoManager.DecryptedPayload,
        recipientPubKeyB64: String,
        mySeedB64: String,
        ttlDays: Int,
        onDone: (Boolean) -> Unit
    ) {
        // Key parse or encryption errors are caught here and reported through onDone(false), so
        // callers get exactly one answer.
        try {
            val recipientKey = CryptoManager.stringToPublicKey(recipientPubKeyB64)
            val encrypted = CryptoManager.encryptPayload(payload, recipientKey, mySeedB64)
            ApiService.sendMessage(token, recipientUuid, encrypted, ttlDays) { success, _ ->
                onDone(success)
            }
        } catch (e: Exception) {
            Log.e("ChatApp", "MessageSender: ${e.message}")
            onDone(false)
        }
    }
}
