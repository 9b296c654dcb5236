/*
 * Seals chat payloads for a single recipient, opens them again, and encrypts media with per-file
 * AES keys. encryptPayload turns a DecryptedPayload into JSON and signs that JSON with the
 * sender's Ed25519 identity seed. It then encrypts the JSON with AES-GCM under an ECDH secret,
 * made from a fresh P-256 key pair and the recipient's public key, and Base64-wraps the resulting
 * envelope JSON. decryptPayload undoes the wrapping and the encryption but does not check the
 * signature; it returns the exact JSON and the signature so the caller can pass them to
 * verifySignature. The only shared state is one Gson instance.
 */
package com.elbenex.chatapp

import android.util.Base64
import com.google.gson.Gson
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object CryptoManager {
    private val gson = Gson()

    /**
     * Inner wire form: epk is the sender's one-off X.509 public key in Base64, ct is the nonce
     * plus the GCM ciphertext of the payload JSON, and sig is the Ed25519 signature over that same
     * JSON string.
     */
    private data class Envelope(val epk: String, val ct: String, val sig: String)

    data class DecryptedPayload(
        val v: Int = 2,
        val type: String? = TYPE_MESSAGE,
        val id: String? = null,
        val sender: String,
        val message: String? = null,
        val timestamp: Long,
        val replyTo: String? = null,
        val replyPreview: String? = null,
        val refId: String? = null,
        val status: String? = null,
        val newUuid: String? = null,
        val newPublicKey: String? = null,
        val newIdentityKey: String? = null,
        val blobId: String? = null,
        val mediaKey: String? = null,
        val mediaHash: String? = null,
        val mediaMime: String? = null,
        val thumb: String? = null,
        val durationMs: Long? = null,
        val contactUuid: String? = null
    ) {
        companion object {
            const val TYPE_MESSAGE = "message"
            const val TYPE_MEDIA = "media"
            const val TYPE_RECEIPT = "receipt"
            const val TYPE_DELETE = "delete"
            const val TYPE_CONTACT = "contact"
            const val TYPE_IDENTITY_CHANGE = "identity_change"

            const val STATUS_DELIVERED = "delivered"
            const val STATUS_READ = "read"
        }
    }

    /**
     * payloadJson is kept verbatim beside the parsed payload because the signature covers these
     * exact characters, and serializing payload again might not reproduce them.
     */
    data class ReceivedMessage(
        val payload: DecryptedPayload,
        val payloadJson: String,
        val signature: String
    )

    fun generateKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("EC")
        keyGen.initialize(ECGenParameterSpec("secp256r1"))
        return keyGen.generateKeyPair()
    }

    /**
     * Both sides reach the same bytes: the sender with its ephemeral private key and the
     * recipient's public key, and the recipient with its own private key and the sender's
     * ephemeral public key.
     */
    fun deriveSharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(privateKey)
        keyAgreement.doPhase(publicKey, true)
        return keyAgreement.generateSecret()
    }

    fun encrypt(message: String, sharedSecret: ByteArray): String {
        // copyOf(32) truncates or zero-pads to exactly 32 bytes, which gives an AES-256 key; a
        // 32-byte P-256 secret passes through unchanged.
        val keySpec = SecretKeySpec(sharedSecret.copyOf(32), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the provider picks a random one, which is read back to travel with
        // the data. The output is the nonce followed by the ciphertext with its 128-bit tag.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        val nonce = cipher.iv
        val ciphertext = cipher.doFinal(message.toByteArray())
        return Base64.encodeToString(nonce + ciphertext, Base64.NO_WRAP)
    }

    fun decrypt(encryptedData: String, sharedSecret: ByteArray): String {
        val decoded = Base64.decode(encryptedData, Base64.NO_WRAP)
        // Expects the 12-byte nonce prefix written by encrypt. Input shorter than 12 bytes throws,
        // and a wrong key or altered bytes make doFinal throw rather than return garbage.
        val nonce = decoded.copyOfRange(0, 12)
        val ciphertext = decoded.copyOfRange(12, decoded.size)
        val keySpec = SecretKeySpec(sharedSecret.copyOf(32), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, spec)
        return String(cipher.doFinal(ciphertext))
    }

    /**
     * Base64 of the X.509 SubjectPublicKeyInfo bytes; stringToPublicKey is its inverse.
     */
    fun publicKeyToString(publicKey: PublicKey): String = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)

    fun stringToPublicKey(keyString: String): PublicKey {
        val decoded = Base64.decode(keyString, Base64.NO_WRAP)
        val keyFactory = KeyFactory.getInstance("EC")
        return keyFactory.generatePublic(X509EncodedKeySpec(decoded))
    }

    fun generateMediaKey(): String {
        // 32 random bytes, so encryptBytes and encryptMediaBytes use AES-256 with this key.
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        return Base64.encodeToString(key, Base64.NO_WRAP)
    }

    fun encryptBytes(data: ByteArray, keyBase64: String): ByteArray {
        val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The provider picks a random IV as in encrypt, so the same data and key give different
        // output on each call.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)
        val nonce = cipher.iv
        val ciphertext = cipher.doFinal(data)
        return nonce + ciphertext
    }

    fun encryptMediaBytes(data: ByteArray, keyBase64: String): ByteArray {
        val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        // The IV comes from the key: each message has its own key for its one plaintext, so every
        // upload attempt of a message sends the same bytes and a resumed upload can join them.
        val ivBytes = MessageDigest.getInstance("SHA-256").digest(keyBytes).copyOf(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes of the key's SHA-256 are also prefixed to the output, so decryptBytes
        // reads them as the nonce like any other input.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(128, ivBytes))
        val ciphertext = cipher.doFinal(data)
        return ivBytes + ciphertext
    }

    /**
     * Opens the output of either encryptBytes or encryptMediaBytes, since both put the 12-byte
     * nonce first and use a 128-bit tag.
     */
    fun decryptBytes(data: ByteArray, keyBase64: String): ByteArray {
        val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        val nonce = data.copyOfRange(0, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
        return cipher.doFinal(data.copyOfRange(12, data.size))
    }

    /**
     * Base64 of the 32-byte digest, which is always 44 characters ending in one '=' pad.
     */
    fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(data)
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    data class IdentityKeyPair(val seedBase64: String, val publicKeyBase64: String)

    /**
     * Stores the 32-byte private seed, not an expanded key; sign rebuilds the private key from it
     * on every call.
     */
    fun generateIdentityKeyPair(): IdentityKeyPair {
        val keyPairGenerator = Ed25519KeyPairGenerator()
        keyPairGenerator.init(Ed25519KeyGenerationParameters(SecureRandom()))
        val keyPair = keyPairGenerator.generateKeyPair()
        val privateKey = keyPair.private as Ed25519PrivateKeyParameters
        val publicKey = privateKey.generatePublicKey()
        return IdentityKeyPair(
            seedBase64 = Base64.encodeToString(privateKey.encoded, Base64.NO_WRAP),
            publicKeyBase64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        )
    }

    fun sign(data: String, seedBase64: String): String {
        val seed = Base64.decode(seedBase64, Base64.NO_WRAP)
        // Reads 32 bytes from offset 0, so a decoded seed shorter than that makes the constructor
        // throw.
        val privateKey = Ed25519PrivateKeyParameters(seed, 0)
        val signer = Ed25519Signer()
        signer.init(true, privateKey)
        val dataBytes = data.toByteArray(Charsets.UTF_8)
        signer.update(dataBytes, 0, dataBytes.size)
        return Base64.encodeToString(signer.generateSignature(), Base64.NO_WRAP)
    }

    /**
     * Gives the same signature as sign over the nonce's UTF-8 bytes.
     */
    fun signNonce(nonce: String, seedBase64: String): String {
        return sign(nonce, seedBase64)
    }

    fun verifySignature(data: String, signatureBase64: String, identityPublicKeyBase64: String): Boolean {
        // Any failure, such as bad Base64 or a key of the wrong length, yields false instead of
        // throwing, so a malformed key and a non-matching signature look the same to callers.
        return try {
            val publicKey = Ed25519PublicKeyParameters(Base64.decode(identityPublicKeyBase64, Base64.NO_WRAP), 0)
            val verifier = Ed25519Signer()
            verifier.init(false, publicKey)
            val dataBytes = data.toByteArray(Charsets.UTF_8)
            verifier.update(dataBytes, 0, dataBytes.size)
            verifier.verifySignature(Base64.decode(signatureBase64, Base64.NO_WRAP))
        } catch (e: Exception) {
            false
        }
    }

    fun encryptPayload(payload: DecryptedPayload, recipientPublicKey: PublicKey, identitySeedBase64: String): String {
        val payloadJson = gson.toJson(payload)
        // A new ephemeral key pair is made per payload, so each envelope gets its own shared
        // secret; only its public half leaves this method.
        val epk = generateKeyPair()
        val sharedSecret = deriveSharedSecret(epk.private, recipientPublicKey)
        // The signature covers the plaintext JSON, not ct, so the receiver can only verify after
        // decrypting.
        val envelope = Envelope(
            epk = publicKeyToString(epk.public),
            ct = encrypt(payloadJson, sharedSecret),
            sig = sign(payloadJson, identitySeedBase64)
        )
        // The envelope JSON is Base64-encoded again so the whole result is one ASCII string.
        return Base64.encodeToString(gson.toJson(envelope).toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    fun decryptPayload(encryptedPayload: String, myPrivateKey: PrivateKey): ReceivedMessage {
        val envelopeJson = String(Base64.decode(encryptedPayload, Base64.NO_WRAP), Charsets.UTF_8)
        val envelope = gson.fromJson(envelopeJson, Envelope::class.java)
        val senderEpk = stringToPublicKey(envelope.epk)
        val sharedSecret = deriveSharedSecret(myPrivateKey, senderEpk)
        // Throws if myPrivateKey does not match the recipient key used by the sender, or if ct was
        // altered, because the GCM tag check fails.
        val payloadJson = decrypt(envelope.ct, sharedSecret)
        val payload = gson.fromJson(payloadJson, DecryptedPayload::class.java)
        return ReceivedMessage(payload, payloadJson, envelope.sig)
    }
}
