/*
 * Runs the first-run flow. The user picks a server by scanning a QR code or typing a URL, then
 * creates an identity, and the app logs in by signing a nonce the server sends before it opens the
 * chat list. onCreate wires the buttons, and updateServerUi chooses which button is shown.
 * onResume sends local-only identities straight to the chat list; otherwise it starts login once
 * both a server and an identity exist. The loginStarted flag stops onResume and applyServerUrl
 * from both starting a login, and views are updated from ApiService results only inside
 * runOnUiThread.
 */
package com.elbenex.chatapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class MainActivity : AppCompatActivity() {

    private lateinit var btnConnectServer: Button
    private lateinit var btnCreateIdentity: Button
    private lateinit var tvStatus: TextView
    /**
     * Set to true just before onResume or applyServerUrl calls doChallengeLogin. It is reset to
     * false only when the challenge or verify step fails, so later resumes do not start a second
     * login unless the last one failed.
     */
    private var loginStarted = false

    private val gson = Gson()

    /**
     * Registered as a field so the launcher exists before the activity starts. A cancelled scan
     * gives null contents and is ignored; any scanned text goes through the same applyServerUrl
     * validation as a typed URL.
     */
    private val serverScanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { applyServerUrl(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnConnectServer = findViewById(R.id.btnConnectServer)
        btnCreateIdentity = findViewById(R.id.btnCreateIdentity)
        tvStatus = findViewById(R.id.tvStatus)

        btnConnectServer.setOnClickListener { showConnectServerDialog() }
        btnCreateIdentity.setOnClickListener { createIdentity() }

        // Buttons are set from stored config here; onResume then decides whether to route or log
        // in.
        updateServerUi()
    }

    override fun onResume() {
        super.onResume()
        // Lokalni identitet nije vezan za server: otvori listu bez logovanja
        if (SessionManager.isLocalOnlyIdentity(this) && !AppLock.sessionLocked) {
            startActivity(Intent(this, ChatListActivity::class.java))
            // Finishing removes this screen from the back stack, so Back from the chat list does
            // not return here.
            finish()
            return
        }
        // Without a configured server, the activity neither routes nor logs in; it only shows the
        // connect prompt.
        if (!ServerConfig.isConfigured(this)) {
            updateServerUi()
            return
        }
        // Identitet postoji — uloguj se na serveru.
        // Preskoci login ako je lock ekran upravo zakljucan.
        if (SessionManager.hasIdentity(this) && !loginStarted && !AppLock.sessionLocked) {
            loginStarted = true
            doChallengeLogin()
        }
    }

    /**
     * Prikazuje "Poveži se sa serverom" dok server nije podešen, pa "Napravi identitet"
     * kada je server podešen.
     */
    private fun updateServerUi() {
        val configured = ServerConfig.isConfigured(this)
        btnConnectServer.visibility = if (configured) View.GONE else View.VISIBLE
        btnCreateIdentity.visibility = if (configured) View.VISIBLE else View.GONE
        // Disabled once an identity is stored, so a second tap cannot register another one.
        btnCreateIdentity.isEnabled = configured && !SessionManager.hasIdentity(this)
        if (!configured) {
            tvStatus.text = getString(R.string.connect_server_prompt)
        }
    }

    /** Opcije povezivanja na server: QR kod ili ručno unet URL. */
    private fun showConnectServerDialog() {
        val options = arrayOf(
            getString(R.string.scan_server_qr),
            getString(R.string.enter_server_manually)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.connect_server)
            .setItems(options) { _, which ->
                when (which) {
                    // The indices 0 and 1 follow the order of the options array above.
                    0 -> serverScanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt(getString(R.string.scan_server_qr))
                            .setBeepEnabled(false)
                            .setOrientationLocked(true)
                    )
                    1 -> showManualServerDialog()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showManualServerDialog() {
        val input = EditText(this)
        input.hint = getString(R.string.server_url_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_server_manually)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ -> applyServerUrl(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Validacija, čuvanje URL-a i prelaz na sledeći korak. */
    private fun applyServerUrl(raw: String) {
        // setUrl returns null for rejected input; otherwise it returns a string that the toast
        // below shows.
        val result = ServerConfig.setUrl(this, raw)
        if (result == null) {
            Toast.makeText(this, R.string.server_url_invalid, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(this, getString(R.string.server_connected, result), Toast.LENGTH_SHORT)
            .show()
        updateServerUi()
        // Uses the same guard as onResume, so choosing a server after an identity already exists
        // logs in right away.
        if (SessionManager.hasIdentity(this) && !loginStarted && !AppLock.sessionLocked) {
            loginStarted = true
            doChallengeLogin()
        }
    }

    // =========================================================================
    // KORAK 1 — Kreiraj identitet
    // =========================================================================
    private fun createIdentity() {
        // Disabled before the async registration so repeated taps cannot register twice. It is
        // re-enabled only if registration fails.
        btnCreateIdentity.isEnabled = false
        tvStatus.text = getString(R.string.status_generating_keys)

        // 1. Generiši identitetski ključ — za auth sa serverom
        val identityKP = CryptoManager.generateIdentityKeyPair()

        // 2. Generiši enkripcijski par — za E2E poruke
        val encKP = CryptoManager.generateKeyPair()
        val encPublicKeyStr = CryptoManager.publicKeyToString(encKP.public)

        tvStatus.text = getString(R.string.status_registering)

        // 3. Registruj na serveru sa obe javne komponente
        ApiService.register(
            identityPublicKey = identityKP.publicKeyBase64,
            encryptionPublicKey = encPublicKeyStr
        ) { success, body ->
            runOnUiThread {
                // uuid ends up null if the request failed, the body is missing, the body has no
                // uuid field, or the field is JSON null.
                val uuid = if (success && body != null) {
                    gson.fromJson(body, JsonObject::class.java)
                        ?.get("uuid")?.takeUnless { it.isJsonNull }?.asString
                } else null

                if (uuid == null) {
                    tvStatus.text = getString(R.string.status_register_error)
                    btnCreateIdentity.isEnabled = true
                    return@runOnUiThread
                }

                // 4. Sačuvaj sve ključeve
                SessionManager.saveIdentity(this, uuid, identityKP)
                SessionManager.saveKeyPair(this, encKP.private, encKP.public)
                Log.d("ChatApp", "Identitet kreiran, uuid=$uuid")

                // 5. Challenge-response login
                doChallengeLogin()
            }
        }
    }

    // =========================================================================
    // KORAK 2 — Challenge-response login
    // =========================================================================
    private fun doChallengeLogin() {
        // Returns quietly if no uuid or seed is stored. The status text and loginStarted are then
        // left as they were.
        val uuid = SessionManager.getUuid(this) ?: return
        val seed = SessionManager.getIdentitySeed(this) ?: return

        tvStatus.text = getString(R.string.status_logging_in)

        // Pozovi challenge endpoint
        ApiService.loginChallenge(uuid) { success, body ->
            val nonce = if (success && body != null) {
                // This parse runs inside the ApiService callback, before runOnUiThread. The nonce
                // is signed on the same thread.
                gson.fromJson(body, JsonObject::class.java)
                    ?.get("nonce")?.asString
            } else null

            if (nonce == null) {
                runOnUiThread {
                    // A failed login is tried again on the next resume.
                    loginStarted = false
                    tvStatus.text = getString(R.string.status_challenge_error)
                    // Stays disabled whenever an identity is stored, so a failed login cannot lead
                    // to a second registration.
                    btnCreateIdentity.isEnabled = !SessionManager.hasIdentity(this)
                }
                return@loginChallenge
            }

            // Potpiši nonce identitetskim ključem
            val signatureBase64 = CryptoManager.signNonce(nonce, seed)

            // Pošalji potpis na verify endpoint
            ApiService.loginVerify(uuid, signatureBase64) { ok, verifyBody ->
                runOnUiThread {
                    // token is null if verification failed, the body is missing, or it has no
                    // token field; each of these counts as a rejected login.
                    val token = if (ok && verifyBody != null) {
                        gson.fromJson(verifyBody, JsonObject::class.java)
                            ?.get("token")?.asString
                    } else null

                    if (token == null) {
                        loginStarted = false
                        tvStatus.text = getString(R.string.status_login_rejected)
                        btnCreateIdentity.isEnabled = !SessionManager.hasIdentity(this)
                        return@runOnUiThread
                    }

                    // Sačuvaj token
                    SessionManager.saveToken(this, token)

                    // Pošalji FCM token serveru
                    sendFcmToken(token)

                    // Idi na listu ćaskanja
                    startActivity(Intent(this, ChatListActivity::class.java))
                    // Runs right after the FCM request is started, without waiting for it to
                    // finish, so the chat list opens whether or not that upload succeeds.
                    finish()
                }
            }
        }
    }

    private fun sendFcmToken(token: String) {
        // Runs only after a successful login, with the session token as the auth for the upload.
        // If fetching the FCM token fails, nothing is saved or sent.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val fcmToken = task.result!!
                SessionManager.saveFcmToken(this, fcmToken)
                // The result of the upload is ignored, so a failed update is not retried here.
                ApiService.updateFcmToken(token, fcmToken) { _ -> }
            }
        }
    }
}
