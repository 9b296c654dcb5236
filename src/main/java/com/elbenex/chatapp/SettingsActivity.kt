/*
 * Shows and edits the app's settings, grouped under headers that expand and collapse their
 * content. Spinners and switches are staged: load() sets each one from storage and records that
 * value in the view's tag. A listener shows the save bar only when a selection differs from its
 * tag. save() then writes every staged value and calls load() again so the tags match. Rows and
 * the app-lock switch act at once through dialogs: changing the server, creating a new identity
 * and telling contacts with the old one, deleting the identity, PINs, media storage, colours and
 * wallpaper.
 */
package com.elbenex.chatapp

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.InputType
import android.text.format.Formatter
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.KeyPair
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Settings in collapsible sections. Spinners and switches take effect on Save (the save bar shows
 * once one differs from what is stored; Cancel puts them back); rows act at once.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Used only by field() to read single values from server JSON replies.
     */
    private val gson = Gson()
    private lateinit var saveBar: View

    /**
     * Registered as a field, so it is set up before the activity starts, as the activity-result
     * API requires. A null uri means the user backed out, and nothing is shown.
     */
    private val wallpaperPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) toast(if (ChatBackgroundStore.save(this, uri)) R.string.wallpaper_set else R.string.cannot_load_image)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.hide()
        saveBar = findViewById(R.id.saveBar)

        for ((header, content) in listOf(R.id.secProfil to R.id.secProfilContent, R.id.secAccount to R.id.secAccountContent,
            R.id.secSecurity to R.id.secSecurityContent, R.id.secPrivacy to R.id.secPrivacyContent,
            R.id.secChat to R.id.secChatContent, R.id.secAppearance to R.id.secAppearanceContent)) {
            // Each header toggles only its own content's visibility, so several sections can be
            // open at once.
            click(header) { findViewById<View>(content).let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE } }
        }
        // Fills a spinner in code; the other spinners get their items from the layout.
        fun fill(id: Int, items: List<String>) {
            sp(id).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        }
        // Position 0 is 1 minute, so load() subtracts 1 from the stored minutes and save() adds 1
        // back. For example, a stored 5 selects position 4.
        fill(R.id.spAudioMax, (1..20).map { "$it min" })
        fill(R.id.spVideoMax, (1..5).map { "$it min" })
        fill(R.id.spDateFormat, DATE_FORMATS.toList())

        findViewById<TextView>(R.id.tvVersion).text = BuildConfig.VERSION_NAME
        showServer()
        // Runs before the listeners below are attached, and sets each tag together with its value.
        // A later selection event that only reports the loaded value therefore matches the tag and
        // is ignored.
        load()

        // A change shows the save bar only when it differs from what load() put there (the view's tag).
        val spinnerChanged = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // The tag is the position that load() stored, so returning to the saved choice
                // does not show the bar.
                if (pos == parent.tag) return
                // Choosing position 1 for media storage asks for confirmation first; the bar
                // appears only if the user continues.
                if (parent.id == R.id.spMediaStorage && pos == 1) warnPublicStorage(parent) else saveBar.visibility = View.VISIBLE
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // All ten spinners share one listener, which tells them apart by the view id.
        for (id in SPINNERS) sp(id).onItemSelectedListener = spinnerChanged
        for (id in SWITCHES) sw(id).setOnCheckedChangeListener { b, on ->
            if (on == b.tag) return@setOnCheckedChangeListener
            // Turning biometrics on is undone when it is not allowed. The undo calls this listener
            // again with false, which matches the tag and returns, so the bar stays hidden.
            if (b.id == R.id.swBiometric && on && !biometricAllowed()) b.isChecked = false else saveBar.visibility = View.VISIBLE
        }
        click(R.id.btnSave) { save() }
        // Cancel just reloads the stored values, which also hides the bar.
        click(R.id.btnCancel) { load() }
        click(R.id.btnBack) { finish() }

        click(R.id.rowMyQr) { SessionManager.getUuid(this)?.let { ContactCard.show(this, getString(R.string.my_identity_title), it) } }
        click(R.id.rowServer) { changeServer() }
        click(R.id.rowChangeIdentity) { changeIdentity() }
        click(R.id.rowDeleteIdentity) { deleteIdentity() }
        // The app-lock switch is not in SWITCHES. A CompoundButton flips its checked state before
        // its click listener runs, so toggleAppLock() sees the state the user asked for.
        click(R.id.swAppLock) { toggleAppLock() }
        click(R.id.rowChangePin) { changePin() }
        click(R.id.rowDuressPin) { duressPin() }
        click(R.id.rowLockNow) {
            // Manual locking needs an enabled lock. Otherwise the user is told so and nothing is
            // started.
            if (!AppLock.isEnabled(this)) return@click toast(R.string.applock_not_enabled)
            // The flag is set before the lock screen is started, so the session counts as locked
            // at once.
            AppLock.sessionLocked = true
            startActivity(Intent(this, AppLockActivity::class.java))
        }
        click(R.id.rowStorage) { storageScreen() }
        click(R.id.rowBubbleInColor) { pickColor(R.string.bubble_in_color, SessionManager::setBubbleInColor) }
        click(R.id.rowBubbleOutColor) { pickColor(R.string.bubble_out_color, SessionManager::setBubbleOutColor) }
        click(R.id.rowChatWallpaper) { wallpaper() }
        // manual = true marks this check as one the user started.
        click(R.id.rowCheckUpdate) { UpdateChecker.checkForUpdate(this, manual = true) }
    }

    /**
     * Shorthand helpers; each looks up the view by id on every call.
     */
    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }
    private fun sp(id: Int): Spinner = findViewById(id)
    private fun sw(id: Int): CompoundButton = findViewById(id)
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    /**
     * The tag is written before setSelection, so the selection event that follows already finds a
     * matching tag.
     */
    private fun Spinner.load(pos: Int) { tag = pos; setSelection(pos) }
    private fun CompoundButton.load(on: Boolean) { tag = on; isChecked = on }

    /** The per-app language is kept by the system (API 33+); older versions have no place for it. */
    private var language: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags() else ""
        set(tag) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(tag) }

    /** Puts every spinner and switch back to the stored values. */
    private fun load() {
        // Set without a tag, because this switch has no staged listener; its click acts at once.
        sw(R.id.swAppLock).isChecked = AppLock.isEnabled(this)
        // An unknown stored value gives indexOf -1, which coerceAtLeast(0) turns into the first
        // option. The same holds for each indexOf below.
        sp(R.id.spTimeout).load(AppLock.TIMEOUT_OPTIONS_MS.indexOf(AppLock.getTimeoutMs(this)).coerceAtLeast(0))
        sw(R.id.swBiometric).load(AppLock.isBiometricEnabled(this))
        sp(R.id.spPanicWipe).load(AppLock.PANIC_WIPE_OPTIONS.indexOf(AppLock.getPanicWipeThreshold(this)).coerceAtLeast(0))
        sw(R.id.swScreenSecurity).load(SessionManager.isScreenSecurityEnabled(this))
        sw(R.id.swReadReceipts).load(SessionManager.isReadReceiptsEnabled(this))
        sp(R.id.spTtl).load(TTL_DAYS.indexOf(SessionManager.getTtlDays(this)).coerceAtLeast(0))
        sw(R.id.swAutoDownload).load(SessionManager.isAutoDownloadEnabled(this))
        // Public storage is position 1 and private is position 0.
        sp(R.id.spMediaStorage).load(if (SessionManager.isMediaPublic(this)) 1 else 0)
        sp(R.id.spAudioMax).load(SessionManager.getAudioMaxMin(this) - 1)
        sp(R.id.spVideoMax).load(SessionManager.getVideoMaxMin(this) - 1)
        sp(R.id.spTheme).load(THEMES.indexOf(SessionManager.getThemeMode(this)).coerceAtLeast(0))
        sp(R.id.spLanguage).load(LANGUAGES.indexOf(language).coerceAtLeast(0))
        // The 24-hour format is position 0 and the 12-hour format is position 1.
        sp(R.id.spTimeFormat).load(if (SessionManager.isTime24h(this)) 0 else 1)
        sp(R.id.spDateFormat).load(DATE_FORMATS.indexOf(SessionManager.getDateFormat(this)).coerceAtLeast(0))
        saveBar.visibility = View.GONE
    }

    private fun save() {
        fun pos(id: Int) = sp(id).selectedItemPosition
        // Positions index the same arrays that load() searched, so the position-to-value mapping
        // must match in both methods.
        AppLock.setTimeoutMs(this, AppLock.TIMEOUT_OPTIONS_MS[pos(R.id.spTimeout)])
        AppLock.setBiometricEnabled(this, sw(R.id.swBiometric).isChecked)
        AppLock.setPanicWipeThreshold(this, AppLock.PANIC_WIPE_OPTIONS[pos(R.id.spPanicWipe)])
        val secure = sw(R.id.swScreenSecurity).isChecked
        SessionManager.setScreenSecurityEnabled(this, secure)
        // FLAG_SECURE is applied to this window straight away rather than waiting for the next
        // screen.
        if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        SessionManager.setReadReceiptsEnabled(this, sw(R.id.swReadReceipts).isChecked)
        SessionManager.saveTtlDays(this, TTL_DAYS[pos(R.id.spTtl)])
        SessionManager.setAutoDownloadEnabled(this, sw(R.id.swAutoDownload).isChecked)
        SessionManager.setMediaPublic(this, pos(R.id.spMediaStorage) == 1)
        SessionManager.setAudioMaxMin(this, pos(R.id.spAudioMax) + 1)
        SessionManager.setVideoMaxMin(this, pos(R.id.spVideoMax) + 1)
        SessionManager.setTime24h(this, pos(R.id.spTimeFormat) == 0)
        SessionManager.setDateFormat(this, DATE_FORMATS[pos(R.id.spDateFormat)])
        // Setting the per-app locales through LocaleManager can recreate the activity.
        language = LANGUAGES[pos(R.id.spLanguage)]
        val theme = THEMES[pos(R.id.spTheme)]
        SessionManager.setThemeMode(this, theme)
        toast(R.string.settings_saved)
        // Reloading stores the new values in the tags and hides the save bar.
        load()
        // The night mode is applied last, after everything has been stored and reloaded. Changing
        // it can recreate the activity.
        AppCompatDelegate.setDefaultNightMode(theme)
    }

    /**
     * Reached only when moving away from the stored choice. If public storage is already stored,
     * position 1 matches the tag and no warning is shown.
     */
    private fun warnPublicStorage(spinner: AdapterView<*>) {
        // The dialog cannot be dismissed, so the user must pick one button. Cancel selects
        // position 0, which matches a stored 0, so the bar stays hidden.
        AlertDialog.Builder(this)
            .setMessage(R.string.public_storage_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.continue_action) { _, _ -> saveBar.visibility = View.VISIBLE }
            .setNegativeButton(R.string.cancel) { _, _ -> spinner.setSelection(0) }
            .show()
    }

    /**
     * Returns true only when strong biometrics can authenticate and no secret PIN is set. Each
     * refusal explains itself with a toast.
     */
    private fun biometricAllowed(): Boolean {
        when {
            BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
                BiometricManager.BIOMETRIC_SUCCESS -> toast(R.string.biometric_unavailable)
            AppLock.hasSecretPin(this) -> toast(R.string.biometric_locked_secret)
            else -> return true
        }
        return false
    }

    // ─── Account ─────────────────────────────────────────────────

    private fun showServer() {
        // Falls back to a "no server" label when no URL is stored.
        findViewById<TextView>(R.id.rowServer).text = ServerConfig.getUrl(this) ?: getString(R.string.server_none)
    }

    /**
     * First shows a warning. Only after the user continues does it ask for the URL, prefilled with
     * the current one.
     */
    private fun changeServer() {
        AlertDialog.Builder(this)
            .setTitle(R.string.change_server)
            .setMessage(R.string.change_server_warning)
            .setPositiveButton(R.string.continue_action) { _, _ ->
                val input = EditText(this).apply { hint = getString(R.string.server_url_hint); setText(ServerConfig.getUrl(context)) }
                AlertDialog.Builder(this)
                    .setTitle(R.string.change_server)
                    .setView(input)
                    .setPositiveButton(R.string.save) { _, _ ->
                        if (ServerConfig.setUrl(this, input.text.toString()) == null) toast(R.string.server_url_invalid)
                        // Runs whether or not the URL was accepted; a null from setUrl counts as
                        // invalid.
                        showServer()
                    }
                    .setNeutralButton(R.string.delete) { _, _ -> ServerConfig.clear(this); showServer() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Each preset sets all three choices at once: burn keeps nothing and notifies no one, while
     * change keeps everything and notifies all.
     */
    private fun changeIdentity() {
        val v = layoutInflater.inflate(R.layout.dialog_new_identity, null)
        val keepContacts = v.findViewById<CheckBox>(R.id.cbKeepContacts)
        val keepMessages = v.findViewById<CheckBox>(R.id.cbKeepMessages)
        val notify = v.findViewById<RadioGroup>(R.id.rgNotify)
        fun preset(keep: Boolean) {
            keepContacts.isChecked = keep
            keepMessages.isChecked = keep
            notify.check(if (keep) R.id.rbNotifyAll else R.id.rbNotifyNone)
        }
        v.findViewById<View>(R.id.btnPresetBurn).setOnClickListener { preset(false) }
        v.findViewById<View>(R.id.btnPresetChange).setOnClickListener { preset(true) }
        AlertDialog.Builder(this)
            .setTitle(R.string.change_identity_title)
            .setView(v)
            .setPositiveButton(R.string.change_action) { _, _ ->
                val contacts = ContactsManager.getContacts(this)
                val keepC = keepContacts.isChecked
                val keepM = keepMessages.isChecked
                // Checked in this order. Notify-none skips the contact list. An empty list warns
                // the user but still creates the identity. Notify-all sends to everyone. Any other
                // choice opens a picker.
                when {
                    notify.checkedRadioButtonId == R.id.rbNotifyNone -> newIdentity(emptyList(), keepC, keepM)
                    contacts.isEmpty() -> { toast(R.string.no_contacts_to_notify); newIdentity(emptyList(), keepC, keepM) }
                    notify.checkedRadioButtonId == R.id.rbNotifyAll -> newIdentity(contacts, keepC, keepM)
                    else -> {
                        // Filled by the multi-choice listener. Its indexes follow contacts, which
                        // filterIndexed uses to pick the chosen ones.
                        val chosen = BooleanArray(contacts.size)
                        AlertDialog.Builder(this)
                            .setTitle(R.string.select_contacts_title)
                            .setMultiChoiceItems(contacts.map { it.name }.toTypedArray(), chosen) { _, i, on -> chosen[i] = on }
                            .setPositiveButton(R.string.change_action) { _, _ ->
                                newIdentity(contacts.filterIndexed { i, _ -> chosen[i] }, keepC, keepM)
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Returns null when the call failed, the body is missing or the field is absent. A null here
     * makes each step below stop with the failure toast.
     */
    private fun field(ok: Boolean, body: String?, name: String): String? =
        if (ok && body != null) gson.fromJson(body, JsonObject::class.java)?.get(name)?.asString else null

    /**
     * Registers and logs in a new identity as MainActivity does, tells [notify] about it while the
     * old identity is still the session's (MessageSender signs with it, so they can verify the
     * change), then switches the session to the new one.
     */
    private fun newIdentity(notify: List<ContactsManager.Contact>, keepContacts: Boolean, keepMessages: Boolean) {
        // Without a current uuid there is no one to send the change from, so nothing happens.
        val oldUuid = SessionManager.getUuid(this) ?: return
        toast(R.string.creating_identity)
        val identity = CryptoManager.generateIdentityKeyPair()
        val enc = CryptoManager.generateKeyPair()
        val encPublic = CryptoManager.publicKeyToString(enc.public)
        val failed = { runOnUiThread { toast(R.string.identity_change_failed) } }
        // Registering, fetching a login nonce and verifying the signed nonce run one inside
        // another. Each step starts only after the one before it returns its value. On any failure
        // the session keeps the old identity.
        ApiService.register(identityPublicKey = identity.publicKeyBase64, encryptionPublicKey = encPublic) { ok, body ->
            val uuid = field(ok, body, "uuid") ?: return@register failed()
            ApiService.loginChallenge(uuid) { ok2, body2 ->
                val nonce = field(ok2, body2, "nonce") ?: return@loginChallenge failed()
                ApiService.loginVerify(uuid, CryptoManager.signNonce(nonce, identity.seedBase64)) { ok3, body3 ->
                    val token = field(ok3, body3, "token") ?: return@loginVerify failed()
                    // Counts down the send callbacks. The switch runs once, when the last callback
                    // brings it to zero.
                    val left = AtomicInteger(notify.size)
                    val switch = { runOnUiThread { switchIdentity(uuid, identity, enc, token, keepContacts, keepMessages) } }
                    // With no one to notify, the switch happens at once.
                    if (notify.isEmpty()) switch()
                    for (c in notify) {
                        val payload = CryptoManager.DecryptedPayload(
                            type = CryptoManager.DecryptedPayload.TYPE_IDENTITY_CHANGE, id = UUID.randomUUID().toString(),
                            sender = oldUuid, timestamp = System.currentTimeMillis(),
                            newUuid = uuid, newPublicKey = encPublic, newIdentityKey = identity.publicKeyBase64
                        )
                        // Each contact gets its own payload with a fresh id. The payload carries
                        // the new uuid and both new public keys.
                        MessageSender.send(this, c.uuid, payload) { if (left.decrementAndGet() == 0) switch() }
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread once the sends have finished, so every notice left under the old
     * identity.
     */
    private fun switchIdentity(uuid: String, identity: CryptoManager.IdentityKeyPair, enc: KeyPair, token: String,
                               keepContacts: Boolean, keepMessages: Boolean) {
        // The new identity, keys and token replace the old ones before any data is removed.
        SessionManager.saveIdentity(this, uuid, identity)
        SessionManager.saveKeyPair(this, enc.private, enc.public)
        SessionManager.saveToken(this, token)
        // The stored push token is registered again under the new login token.
        SessionManager.getFcmToken(this)?.let { ApiService.updateFcmToken(token, it) { } }
        // Contacts and avatars are removed together, and so are messages and media files.
        if (!keepContacts) { ContactsManager.clearAll(this); AvatarStore.deleteAll(this) }
        if (!keepMessages) { MessageStore.clearAll(this); MediaFiles.deleteAll(this) }
        toast(R.string.identity_changed)
    }

    /**
     * Logs out, removes contacts, messages, media and avatars, then starts MainActivity in a
     * cleared task so no screen of the old session stays behind.
     */
    private fun deleteIdentity() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_identity_title)
            .setMessage(R.string.delete_identity_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                SessionManager.logout(this)
                ContactsManager.clearAll(this)
                MessageStore.clearAll(this)
                MediaFiles.deleteAll(this)
                AvatarStore.deleteAll(this)
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ─── Security ────────────────────────────────────────────────

    private fun pinInput(hint: Int) = EditText(this).apply {
        // A numeric field whose digits are hidden as they are typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        setHint(hint)
    }

    /** Asks for a new PIN twice (at least 4 digits); [conflict] rejects one equal to another PIN. */
    private fun askNewPin(title: Int, conflict: (String) -> Boolean = { false }, onPin: (String) -> Unit) {
        val input = pinInput(R.string.pin_hint)
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(R.string.next) { _, _ ->
                val pin = input.text.toString()
                // Each refusal shows a toast and closes the dialog, so the user starts again from
                // the row. A PIN of 3 digits goes no further.
                if (pin.length < 4) return@setPositiveButton toast(R.string.pin_too_short)
                if (conflict(pin)) return@setPositiveButton toast(R.string.duress_pin_conflict)
                val again = pinInput(R.string.repeat_pin_hint)
                AlertDialog.Builder(this)
                    .setTitle(R.string.pin_confirm_title)
                    .setView(again)
                    .setPositiveButton(R.string.save) { _, _ ->
                        if (again.text.toString() == pin) onPin(pin) else toast(R.string.pins_dont_match)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The switch shows the lock's state: it turns on only once a PIN is set. */
    private fun toggleAppLock() {
        // Turning the switch off disables the lock at once. load() then puts every staged control
        // back to the stored values.
        if (!sw(R.id.swAppLock).isChecked) { AppLock.disable(this); load(); return }
        // Turned back off until the PIN is confirmed, so cancelling either dialog leaves the lock
        // disabled.
        sw(R.id.swAppLock).isChecked = false
        askNewPin(R.string.new_pin_title) { AppLock.setPin(this, it); sw(R.id.swAppLock).isChecked = true }
    }

    private fun changePin() {
        // Changing the PIN needs an enabled lock, and the current PIN must be verified before a
        // new one is asked for.
        if (!AppLock.isEnabled(this)) return toast(R.string.applock_not_enabled)
        val input = pinInput(R.string.current_pin_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.change_pin)
            .setView(input)
            .setPositiveButton(R.string.next) { _, _ ->
                if (!AppLock.verifyPin(this, input.text.toString())) toast(R.string.wrong_pin)
                else askNewPin(R.string.new_pin_title) { AppLock.setPin(this, it); toast(R.string.pin_changed) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun duressPin() {
        if (!AppLock.isEnabled(this)) return toast(R.string.applock_not_enabled)
        // The duress PIN may not equal the app PIN or the decoy PIN.
        val set = {
            askNewPin(R.string.new_duress_pin_title, { AppLock.verifyPin(this, it) || AppLock.verifyDecoyPin(this, it) }) {
                AppLock.setDuressPin(this, it)
                sw(R.id.swBiometric).load(false) // setDuressPin turns biometric unlock off
                toast(R.string.duress_pin_set)
            }
        }
        // With no duress PIN set yet it is asked for directly. Otherwise the user chooses between
        // changing and removing it.
        if (!AppLock.isDuressPinSet(this)) return set()
        AlertDialog.Builder(this)
            .setTitle(R.string.set_duress_pin)
            .setItems(arrayOf(getString(R.string.change_pin_action), getString(R.string.remove_pin_action))) { _, which ->
                if (which == 0) set() else { AppLock.removeDuressPin(this); toast(R.string.duress_pin_removed) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ─── Chat ────────────────────────────────────────────────────

    private fun storageScreen() {
        val total = MediaFiles.totalUsage(this)
        // With no media at all, no list is shown.
        if (total.count == 0) return toast(R.string.no_media)
        fun size(bytes: Long) = Formatter.formatShortFileSize(this, bytes)
        val usage = MediaFiles.usageByContact(this).toList()
        // A contact that cannot be found is labelled with the first 8 characters of its uuid.
        val rows = usage.map { (uuid, u) ->
            (ContactsManager.getContact(this, uuid)?.name ?: uuid.take(8)) + ": " + getString(R.string.media_images_count, u.count, size(u.totalBytes))
        }
        val deleted = { n: Int -> Toast.makeText(this, getString(R.string.media_deleted, n), Toast.LENGTH_SHORT).show() }
        fun confirm(title: String, action: () -> Unit) = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(R.string.delete_media)
            .setPositiveButton(R.string.delete) { _, _ -> action() }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // The rows come from usage in the same order, so item i deletes the media of usage[i].
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.storage_total, size(total.totalBytes), total.count))
            .setItems(rows.toTypedArray()) { _, i -> confirm(rows[i]) { deleted(MediaFiles.deleteForContact(this, usage[i].first)) } }
            .setPositiveButton(R.string.delete_media_all) { _, _ ->
                confirm(getString(R.string.delete_media_all)) {
                    MediaFiles.deleteAll(this)
                    // Paths whose files were just deleted are cleared from the messages. The count
                    // reported is the one taken before deleting.
                    MessageStore.clearMissingMediaPaths(this)
                    deleted(total.count)
                }
            }
            .setNeutralButton(R.string.delete_media_older) { _, _ ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete_media_older)
                    .setItems(R.array.ttl_labels) { _, i -> deleted(MediaFiles.deleteOlderThan(this, TTL_DAYS[i])) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    // ─── Appearance ──────────────────────────────────────────────

    private fun pickColor(title: Int, save: (Context, Int) -> Unit) {
        // Each item is labelled with the colour's low 24 bits in hex. For example, 0xFFCCE5FF
        // shows as #CCE5FF.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(COLORS.map { String.format("#%06X", it and 0xFFFFFF) }.toTypedArray()) { _, i ->
                save(this, COLORS[i])
                toast(R.string.color_applied)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun wallpaper() {
        val pick = {
            // The device's picker backgrounds the app; coming back must not lock it.
            AppLock.suppressNextLock = true
            wallpaperPicker.launch("image/*")
        }
        // With no wallpaper stored, the picker opens at once, without the choice dialog.
        if (!ChatBackgroundStore.exists(this)) return pick()
        AlertDialog.Builder(this)
            .setTitle(R.string.chat_wallpaper)
            .setItems(arrayOf(getString(R.string.pick_from_gallery), getString(R.string.remove_wallpaper))) { _, which ->
                if (which == 0) pick() else { ChatBackgroundStore.delete(this); toast(R.string.wallpaper_removed) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * Each of these ten spinners gets the shared staged listener.
         */
        private val SPINNERS = intArrayOf(R.id.spTimeout, R.id.spPanicWipe, R.id.spTtl, R.id.spMediaStorage, R.id.spAudioMax,
            R.id.spVideoMax, R.id.spTheme, R.id.spLanguage, R.id.spTimeFormat, R.id.spDateFormat)
        /**
         * The app-lock switch is left out on purpose: it acts at once instead of waiting for Save.
         */
        private val SWITCHES = intArrayOf(R.id.swBiometric, R.id.swScreenSecurity, R.id.swReadReceipts, R.id.swAutoDownload)
        /** In the order of the arrays theme_labels, language_labels and ttl_labels. */
        private val THEMES = intArrayOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES)
        /**
         * "" gives an empty locale list, which follows the system language.
         */
        private val LANGUAGES = arrayOf("", "en")
        /**
         * Used both for the message lifetime setting and for deleting media older than a given
         * number of days.
         */
        private val TTL_DAYS = intArrayOf(7, 30, 90)
        /**
         * Stored exactly as these strings, so load() finds a saved format only if it is in this
         * list.
         */
        private val DATE_FORMATS = arrayOf("dd.MM.yy.", "dd.MM.yyyy", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd")
        /**
         * The first two entries are the default bubble colours, so picking them restores a
         * default.
         */
        private val COLORS = intArrayOf(SessionManager.DEFAULT_BUBBLE_IN, SessionManager.DEFAULT_BUBBLE_OUT,
            0xFFCCE5FF.toInt(), 0xFFFFE0B2.toInt(), 0xFFF8BBD0.toInt(), 0xFFE1BEE7.toInt())
    }
}
