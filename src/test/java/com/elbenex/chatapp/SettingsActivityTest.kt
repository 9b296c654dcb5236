/*
 * Exercises each section of the settings screen by opening it, changing controls through clicks,
 * spinner selections and dialog answers, and then checking toasts, stored preferences, started
 * activities and server-side effects. The small Activity extensions idle the main looper after
 * every action, so the dialogs and toasts those actions produce can be read immediately. Changes
 * in the preference sections only take effect once Save is pressed, while the row actions (server,
 * identity, lock, storage, wallpaper) act as soon as their dialogs are confirmed.
 */
package com.elbenex.chatapp

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {

    /**
     * The given section headers are clicked in order after setup, expanding them. With no
     * arguments, the screen is left as it first appears.
     */
    private fun open(vararg sections: Int) = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        .also { a -> sections.forEach { a.click(it) } }
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.select(id: Int, pos: Int) { findViewById<Spinner>(id).setSelection(pos); idle() }
    private fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Resolves a string resource with format arguments, for comparing against toasts and dialog
     * texts.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun profileShowsMyQrAndVersion() {
        // A saved identity is needed so the profile has a QR code to show. The version row must
        // match the build's version name.
        SessionManager.saveIdentity(app, "my-uuid", CryptoManager.generateIdentityKeyPair())
        val a = open(R.id.secProfil)
        assertEquals(BuildConfig.VERSION_NAME, a.findViewById<TextView>(R.id.tvVersion).text.toString())
        a.click(R.id.rowMyQr)
        assertEquals(s(R.string.my_identity_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun accountChangesServerAndIdentityThenDeletesIt() {
        ServerConfig.setUrl(app, server())
        val me = register()
        val bob = register()
        become(me)
        // Bob is stored with both his encryption key and identity key, so the identity change can
        // be encrypted to him.
        ContactsManager.addContact(app, bob.uuid, "Bob", CryptoManager.publicKeyToString(bob.enc.public), bob.keys.publicKeyBase64)
        MessageStore.add(app, MessageStore.StoredMessage(bob.uuid, false, "hi", 1L, id = "m1"))
        val a = open(R.id.secAccount)
        assertEquals(ServerConfig.getUrl(app), a.findViewById<TextView>(R.id.rowServer).text.toString())

        a.click(R.id.rowServer)
        // The server row first shows a warning. Confirming it leads to the address prompt, which
        // rejects an input without a dot.
        assertEquals(s(R.string.change_server_warning), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer()
        answer("no dot")
        assertEquals(s(R.string.server_url_invalid), toast())

        // Burn preset, but tell every contact.
        a.click(R.id.rowChangeIdentity)
        // The burn preset clears "keep contacts". Notify-all is then chosen by hand, so Bob still
        // gets the change while local contacts and messages are wiped.
        dialog().findViewById<View>(R.id.btnPresetBurn)!!.performClick()
        assertFalse(dialog().findViewById<CompoundButton>(R.id.cbKeepContacts)!!.isChecked)
        dialog().findViewById<View>(R.id.rbNotifyAll)!!.performClick()
        answer()
        waitFor { toast() == s(R.string.identity_changed) }
        val newUuid = SessionManager.getUuid(app)!!
        assertTrue(newUuid != me.uuid && SessionManager.getToken(app) != me.token)
        assertTrue(ContactsManager.getContacts(app).isEmpty() && MessageStore.getMessages(app, bob.uuid).isEmpty())

        // Bob receives the change, signed with the old identity.
        val sent = call { ApiService.fetchMessages(bob.token, it) }["messages"].asJsonArray[0].asJsonObject["encrypted_payload"].asString
        val got = CryptoManager.decryptPayload(sent, bob.enc.private)
        assertEquals("identity_change", got.payload.type)
        assertEquals(newUuid, got.payload.newUuid)
        assertTrue(CryptoManager.verifySignature(got.payloadJson, got.signature, me.keys.publicKeyBase64))

        // Confirming deletion clears the stored uuid and returns to MainActivity.
        a.click(R.id.rowDeleteIdentity)
        answer()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(null, SessionManager.getUuid(app))
    }

    @Test
    fun securitySetsPinDuressAndLocksNow() {
        val a = open(R.id.secSecurity)
        // Turning on the lock asks for the PIN twice. A mismatch shows a toast and leaves the
        // switch off, while two equal entries enable the lock.
        a.click(R.id.swAppLock)
        answer("1234")
        answer("4321")
        assertEquals(s(R.string.pins_dont_match), toast())
        assertFalse(a.findViewById<CompoundButton>(R.id.swAppLock).isChecked)
        a.click(R.id.swAppLock)
        answer("1234")
        answer("1234")
        assertTrue(AppLock.isEnabled(app) && a.findViewById<CompoundButton>(R.id.swAppLock).isChecked)

        a.click(R.id.rowDuressPin)
        // A duress PIN equal to the app PIN is refused.
        answer("1234")
        assertEquals(s(R.string.duress_pin_conflict), toast())
        // With the biometric shadow reporting that authentication is impossible, the switch
        // refuses to turn on.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        a.click(R.id.swBiometric)
        assertEquals(s(R.string.biometric_unavailable), toast())
        assertFalse(a.findViewById<CompoundButton>(R.id.swBiometric).isChecked)

        // Locking now sets the session lock and starts the lock screen at once.
        a.click(R.id.rowLockNow)
        assertTrue(AppLock.sessionLocked)
        assertEquals(AppLockActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun privacySavesReadReceiptsAndTtl() {
        val a = open(R.id.secPrivacy)
        a.click(R.id.swReadReceipts)
        // The read-receipt click together with TTL spinner position 2 are saved as receipts off
        // and a TTL of 90 days.
        a.select(R.id.spTtl, 2)
        a.click(R.id.btnSave)
        assertEquals(s(R.string.settings_saved), toast())
        assertFalse(SessionManager.isReadReceiptsEnabled(app))
        assertEquals(90, SessionManager.getTtlDays(app))
    }

    @Test
    fun chatStorageScreenDeletesContactMedia() {
        ContactsManager.addContact(app, "bob", "Bob")
        val path = MediaFiles.save(app, "blob1", ByteArray(10))
        MessageStore.add(app, MessageStore.StoredMessage("bob", false, "", 1L, id = "m1", localMediaPath = path))
        val a = open(R.id.secChat)
        // Position 1 of the media storage spinner asks for confirmation with the public-storage
        // warning. Only Save then makes media public.
        a.select(R.id.spMediaStorage, 1)
        assertEquals(s(R.string.public_storage_warning), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer()
        a.click(R.id.btnSave)
        assertTrue(SessionManager.isMediaPublic(app))

        a.click(R.id.rowStorage)
        // Each storage entry begins with the contact's name. Picking Bob's entry and confirming
        // deletes his one file and reports a count of 1.
        assertTrue(dialog().listView.adapter.getItem(0).toString().startsWith("Bob: "))
        dialog().listView.performItemClick(null, 0, 0)
        idle()
        answer()
        assertEquals(s(R.string.media_deleted, 1), toast())
        assertFalse(File(path).exists())
        a.click(R.id.rowStorage)
        // With the file gone, the storage row reports no media instead of opening a list.
        assertEquals(s(R.string.no_media), toast())
    }

    @Test
    fun appearanceSetsColourWallpaperThemeAndLanguage() {
        val a = open(R.id.secAppearance)
        a.click(R.id.rowBubbleInColor)
        // Picking that colour applies it at once, so the stored incoming bubble colour no longer
        // equals the default.
        pick("#CCE5FF")
        assertEquals(s(R.string.color_applied), toast())
        assertTrue(SessionManager.getBubbleInColor(app) != SessionManager.DEFAULT_BUBBLE_IN)

        // The device's picker hands back an image.
        val image = File(app.cacheDir, "pick.png")
        // Writes an 8×8 PNG that the wallpaper picker result points at through a file URI.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.click(R.id.rowChatWallpaper)
        val picker = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
        assertEquals(s(R.string.wallpaper_set), toast())
        assertTrue(ChatBackgroundStore.exists(app))
        // With a wallpaper set, the row offers a remove choice that deletes it.
        a.click(R.id.rowChatWallpaper)
        pick(s(R.string.remove_wallpaper))
        assertEquals(s(R.string.wallpaper_removed), toast())

        // Time format position 1 means 12-hour, language position 1 sets the app locale to "en",
        // and theme position 2 forces night mode. All three apply only on Save.
        a.select(R.id.spTimeFormat, 1)
        a.select(R.id.spLanguage, 1)
        a.select(R.id.spTheme, 2)
        a.click(R.id.btnSave)
        assertFalse(SessionManager.isTime24h(app))
        assertEquals("en", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun checkForUpdatesShowsTheNewerVersion() {
        // The server offers a newer version code, 84. The check first shows a toast and then an
        // update dialog once the answer arrives.
        ServerConfig.setUrl(app, server(versionCode = 84, at = port + 1))
        val a = open()
        a.click(R.id.rowCheckUpdate)
        assertEquals(s(R.string.update_checking), toast())
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(s(R.string.update_available_title), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun saveBarShowsOnChangeAndCancelRestores() {
        val a = open(R.id.secAppearance)
        assertFalse(a.shows(R.id.saveBar))
        // Any change reveals the save bar. Cancel hides it again and puts the spinner back to
        // position 0, leaving the stored 24-hour setting untouched.
        a.select(R.id.spTimeFormat, 1)
        assertTrue(a.shows(R.id.saveBar))
        a.click(R.id.btnCancel)
        assertFalse(a.shows(R.id.saveBar))
        assertEquals(0, a.findViewById<Spinner>(R.id.spTimeFormat).selectedItemPosition)
        assertTrue(SessionManager.isTime24h(app))
    }
}
