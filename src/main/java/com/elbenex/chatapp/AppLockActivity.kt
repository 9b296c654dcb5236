/*
 * Full-screen lock that accepts a PIN or a strong biometric and routes the user by which secret
 * matched. tryPin runs the PIN checks on a worker thread, then acts on the UI thread: primary goes
 * to unlockReal, decoy to unlockDecoy, duress wipes and then unlocks for real, and a miss counts
 * toward the panic-wipe threshold. Both unlock paths call AppLock.markUnlocked and finish; they
 * differ in whether they restart the task on the chat list. Back presses are swallowed, so the
 * screen can only be left by unlocking.
 */
package com.elbenex.chatapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * Blocking lock screen. Shows a PIN input and optionally opens the biometric prompt.
 * No back navigation — on successful unlock, the activity finishes.
 *
 * Supports normal PIN, decoy PIN (decoy session), and duress PIN (wipe + unlock).
 */
class AppLockActivity : AppCompatActivity() {

    private lateinit var etPin: EditText
    private lateinit var tvError: TextView
    private lateinit var btnBiometric: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_applock)
        supportActionBar?.hide()
        etPin = findViewById(R.id.etPin)
        tvError = findViewById(R.id.tvError)
        btnBiometric = findViewById(R.id.btnBiometric)

        findViewById<Button>(R.id.btnUnlock).setOnClickListener { tryPin() }
        // Any editor action, not only Done, submits; returning true consumes the event.
        etPin.setOnEditorActionListener { _, _, _ -> tryPin(); true }

        // Swallow the back key entirely on the lock screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* blocked */ }
        })

        // The biometric button appears only when the stored flag is on and the device has a strong
        // biometric ready; setting a decoy or duress PIN turns the flag off.
        if (AppLock.isBiometricEnabled(this) && canUseBiometric()) {
            btnBiometric.visibility = View.VISIBLE
            btnBiometric.setOnClickListener { showBiometricPrompt() }
            showBiometricPrompt() // auto-trigger on open
        }
    }

    private fun tryPin() {
        val pin = etPin.text.toString()
        // Empty input is ignored and not counted as a failed attempt.
        if (pin.isEmpty()) return
        // Disable the button to prevent rapid guessing while PBKDF2 runs on a background thread.
        val btnUnlock = findViewById<Button>(R.id.btnUnlock)
        // A disabled button means a check is still running; an editor action then submits nothing.
        if (!btnUnlock.isEnabled) return
        // Stays disabled on every matching path, since those finish the activity; only the
        // wrong-PIN branch enables it again.
        btnUnlock.isEnabled = false
        tvError.visibility = View.GONE
        Thread {
            // Check all PINs on a background thread to avoid jank from PBKDF2.
            val matchesPrimary = AppLock.verifyPin(this, pin)
            // Each later check runs only if the earlier ones failed, so a correct primary PIN
            // costs one derivation, while a wrong PIN with both secret PINs set costs three.
            val matchesDecoy = !matchesPrimary && AppLock.verifyDecoyPin(this, pin)
            val matchesDuress = !matchesPrimary && !matchesDecoy && AppLock.verifyDuressPin(this, pin)
            runOnUiThread {
                when {
                    matchesPrimary -> {
                        AppLock.resetFailedAttempts(this)
                        unlockReal()
                    }
                    matchesDecoy -> {
                        AppLock.resetFailedAttempts(this)
                        unlockDecoy()
                    }
                    // Duress resets the counter, wipes, then looks like a normal unlock.
                    matchesDuress -> {
                        AppLock.resetFailedAttempts(this)
                        PanicWipe.wipeEverything(this)
                        unlockReal()
                    }
                    else -> {
                        val n = AppLock.registerFailedAttempt(this)
                        val threshold = AppLock.getPanicWipeThreshold(this)
                        // Example: threshold 5 with 4 failures stored; this miss makes n equal 5,
                        // so data is wiped and the app starts over. A threshold of 0 never wipes.
                        if (threshold > 0 && n >= threshold) {
                            PanicWipe.wipeEverything(this)
                            // Starts over at MainActivity: fresh, or the decoy identity's local-only path.
                            startActivity(Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                            finish()
                        } else {
                            tvError.text = getString(R.string.wrong_pin)
                            tvError.visibility = View.VISIBLE
                            etPin.text.clear()
                            btnUnlock.isEnabled = true
                        }
                    }
                }
            }
        }.start()
    }

    private fun unlockReal() {
        // Read before clearing so the method knows whether it is leaving a decoy session.
        val wasDecoy = AppLock.decoySession
        AppLock.decoySession = false
        AppLock.markUnlocked()
        // Leaving a decoy session restarts the task on the real chat list.
        // When the lock screen is the task root, launch MainActivity explicitly.
        if (wasDecoy) {
            // NEW_TASK with CLEAR_TASK drops the decoy screens beneath the lock, so the real chat
            // list starts in a fresh task.
            startActivity(Intent(this, ChatListActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } else if (isTaskRoot) {
            // As task root, finishing alone would leave nothing on screen, so MainActivity is
            // started first.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        finish()
    }

    private fun unlockDecoy() {
        val wasDecoy = AppLock.decoySession
        AppLock.decoySession = true
        AppLock.markUnlocked()
        // Entering the decoy PIN while already in a decoy session only finishes the lock screen,
        // with no rebuild or restart.
        if (!wasDecoy) {
            // First entry into decoy mode — materialize the decoy session.
            DecoySession.materialize(this)
            startActivity(Intent(this, ChatListActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        // If already in decoy mode, just finish the lock screen.
        finish()
    }

    private fun canUseBiometric(): Boolean {
        val bm = BiometricManager.from(this)
        // Only BIOMETRIC_SUCCESS for strong authenticators counts; any other status hides the
        // biometric option.
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showBiometricPrompt() {
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Biometric success always takes the real unlock path, even from a decoy
                    // session. Errors and the use-PIN button leave the PIN form on screen.
                    unlockReal()
                }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.unlock_title))
            .setSubtitle(getString(R.string.app_name))
            .setNegativeButtonText(getString(R.string.use_pin))
            .setConfirmationRequired(true)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info)
    }
}
