/*
 * Robolectric tests of the app lock, run against the stub chat server. They cover when a cold
 * start or a return from the background locks, PIN unlocking, counting of misses, the panic wipe
 * into a decoy identity, the duress PIN, biometric unlocking, and read receipts held back while
 * locked. lockOn runs after AppTest's reset and sets a server, the PIN 1234 and one contact. The
 * helpers drive activity lifecycles by hand: returnAfter fakes time spent in the background,
 * lockScreen builds the AppLockActivity whose intent the application queued, and enter types a PIN
 * and waits for the outcome. started() reads the shadow application's queue of started activities
 * and also clears it.
 */
package com.elbenex.chatapp

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.elbenex.chatapp.MessageStore.StoredMessage
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

class AppLockTest : AppTest() {

    private lateinit var list: ActivityController<ChatListActivity>

    @Before
    fun lockOn() {
        ServerConfig.setUrl(app, server()) // the chat list checks for updates
        AppLock.setPin(app, "1234")
        // This gives the chat list a row 0, which the picker test long-clicks.
        ContactsManager.addContact(app, "real-uuid", "Real Bob")
    }

    /** Class name of the activity started last (then forgets the started ones). */
    private fun started(): String? =
        shadowOf(app).nextStartedActivity?.component?.className.also { shadowOf(app).clearNextStartedActivities() }

    /** The app comes back [afterMs] after going to the background. */
    private fun returnAfter(afterMs: Long) {
        list.pause().stop()
        // Moving the recorded background time back by afterMs makes the resume look that late
        // without any real waiting.
        AppLock.lastBackgroundAt -= afterMs
        list.restart().resume()
    }

    /** The lock screen that ChatApplication started, over the chat list. */
    private fun lockScreen(): ActivityController<AppLockActivity> {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AppLockActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(AppLockActivity::class.java, intent).setup()
            .also { shadowOf(it.get()).setIsTaskRoot(false) }
    }

    /** Cold start at the chat list; returns the lock screen put over it. */
    private fun lockOverChatList(): ActivityController<AppLockActivity> {
        list = Robolectric.buildActivity(ChatListActivity::class.java).setup()
        return lockScreen()
    }

    private fun enter(lock: ActivityController<AppLockActivity>, pin: String) {
        lock.get().findViewById<EditText>(R.id.etPin).setText(pin)
        val unlock = lock.get().findViewById<Button>(R.id.btnUnlock)
        unlock.performClick()
        // Waits for the PIN check to end: either the screen finishes because the PIN was accepted,
        // or the unlock button becomes enabled again.
        waitFor { lock.get().isFinishing || unlock.isEnabled }
        // A finished lock screen is taken through stop and destroy so that its lifecycle ends as
        // it would on a device.
        if (lock.get().isFinishing) lock.pause().stop().destroy()
    }

    @Test
    fun locksOnColdStartAfterTimeoutNotAfterPickerAndAlwaysWithZeroTimeout() {
        list = Robolectric.buildActivity(ChatListActivity::class.java).setup()
        // With a PIN set, a cold start queues the lock screen at once.
        assertEquals(AppLockActivity::class.java.name, started())
        AppLock.markUnlocked() // what the lock screen does (unlocking: next test)
        // A 60 s absence stays under the timeout and must not lock. The full timeout on the next
        // return does lock.
        returnAfter(60_000)
        assertNull(started())
        returnAfter(AppLock.getTimeoutMs(app))
        assertEquals(AppLockActivity::class.java.name, started())
        AppLock.markUnlocked()
        // Contact menu -> change picture opens the system picker.
        val lv = list.get().findViewById<ListView>(R.id.lvChats)
        // Long-clicking row 0 (Real Bob) opens the contact menu.
        lv.onItemLongClickListener.onItemLongClick(lv, null, 0, 0)
        pick(app.getString(R.string.change_picture))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).nextStartedActivity.action)
        // A return from the system picker must not lock, even after a full timeout.
        returnAfter(AppLock.getTimeoutMs(app))
        assertNull(started())
        // With a timeout of 0, even an immediate return locks.
        AppLock.setTimeoutMs(app, 0)
        returnAfter(0)
        assertEquals(AppLockActivity::class.java.name, started())
    }

    @Test
    fun scannerInsideTheAppLeavesNoSuppressionForALaterReturn() {
        list = Robolectric.buildActivity(ChatListActivity::class.java).setup()
        AppLock.markUnlocked()
        list.get().findViewById<View>(R.id.btnNewChat).performClick()
        idle()
        pick(app.getString(R.string.scan_qr))
        // zxing's CaptureActivity runs in the app's process: the app does not go to the background.
        list.pause()
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // This follows a real switch to another activity: the list pauses, the scanner starts, and
        // the list stops. Going back, the scanner pauses, the list resumes, and the scanner is
        // destroyed.
        list.stop()
        scanner.pause()
        list.restart().resume()
        scanner.stop().destroy()
        // The scanner's intent is dropped so that started() only sees what the later return
        // queues.
        shadowOf(app).clearNextStartedActivities()
        returnAfter(AppLock.getTimeoutMs(app))
        // The scanner trip must leave no lock suppression behind, so this timeout return still
        // locks.
        assertEquals(AppLockActivity::class.java.name, started())
    }

    @Test
    fun pinUnlocksWrongPinCountsAndPanicWipeOpensTheDecoyIdentity() {
        val ana = DecoyStore.addContact(app, "Ana")
        // Ana gets one stored decoy message, so after the wipe her row shows a last message.
        DecoyStore.addMessage(app, DecoyStore.DecoyMessage(ana.uuid, false, "See you at 8", 30))
        AppLock.setPanicWipeThreshold(app, 5)
        val first = lockOverChatList()
        enter(first, "1234")
        assertTrue(first.get().isFinishing)
        assertFalse(AppLock.sessionLocked)

        returnAfter(AppLock.getTimeoutMs(app))
        val lock = lockScreen()
        // The misses add up to the threshold: three registered here, one from the double Enter,
        // and one from the enter() below make five.
        repeat(3) { AppLock.registerFailedAttempt(app) } // three earlier misses
        val pin = lock.get().findViewById<EditText>(R.id.etPin).apply { setText("0000") }
        repeat(2) { pin.onEditorAction(EditorInfo.IME_ACTION_DONE) } // Enter twice during one check: one miss
        waitFor { lock.get().findViewById<Button>(R.id.btnUnlock).isEnabled }
        Thread.sleep(1_000) // time for a second check's answer, were there one
        idle()
        assertFalse(lock.get().isFinishing)
        assertEquals(app.getString(R.string.wrong_pin), lock.get().findViewById<TextView>(R.id.tvError).text.toString())
        enter(lock, "0000") // the fifth miss wipes
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // CLEAR_TASK means the wipe restarts at MainActivity with the old task gone.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        // MainActivity then queues the chat list. Built from that intent, the list must show only
        // the decoy contact.
        val decoy = Robolectric.buildActivity(ChatListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val lv = decoy.findViewById<ListView>(R.id.lvChats)
        assertEquals(1, lv.adapter.count)
        val row = lv.adapter.getView(0, null, lv)
        assertEquals("Ana", row.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("See you at 8", row.findViewById<TextView>(R.id.tvLastMessage).text.toString())
        assertTrue(SessionManager.isLocalOnlyIdentity(app))
        answer(which = DialogInterface.BUTTON_NEGATIVE) // the app lock nag: not now
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(ChatListActivity::class.java).setup()
        assertEquals(shown, ShadowDialog.getShownDialogs().size) // no stale-decoy nag on the decoy identity
    }

    @Test
    fun chatBehindTheLockMarksNothingReadUntilThePinUnlocks() {
        val b = register()
        // register() switches the session each time, so a is the session after this line.
        val a = register()
        MessageStore.add(app, StoredMessage(a.uuid, true, "hi", 1, id = "hi", status = "sent")) // on B's phone
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("recipient_uuid", b.uuid)).setup()
        AppLock.markUnlocked()
        chat.pause().stop()
        become(b)
        var sent = false
        // On b's side, "hi" is sent to a under the same id "hi" as the stored message, so statuses
        // can be matched later.
        MessageSender.send(app, a.uuid, CryptoManager.DecryptedPayload(id = "hi", sender = b.uuid, message = "hi", timestamp = 1)) { sent = it }
        waitFor { sent }
        become(a)
        // Backdating past the timeout makes the coming resume lock.
        AppLock.lastBackgroundAt -= AppLock.getTimeoutMs(app)
        shadowOf(app).clearNextStartedActivities()
        chat.restart().resume()
        waitFor { chat.get().findViewById<ListView>(R.id.lvMessages).count == 1 } // its sync got the message
        chat.pause()
        // While the lock screen is up, the fetched message stays unread, and b only sees
        // "delivered".
        val lock = lockScreen()
        assertEquals(1, MessageStore.unreadCount(app, b.uuid))
        become(b)
        fetchUntil { MessageStore.getMessages(app, a.uuid).single().status == "delivered" }
        become(a)
        enter(lock, "1234")
        // Only after the PIN does the resumed chat mark the message read, which b then sees as
        // "read".
        chat.resume()
        assertEquals(0, MessageStore.unreadCount(app, b.uuid))
        become(b)
        fetchUntil { MessageStore.getMessages(app, a.uuid).single().status == "read" }
    }

    @Test
    fun panicWipeWithoutDecoySetStartsFresh() {
        // An identity exists before the wipe. Since no decoy contacts are set up, the wipe leaves
        // nothing behind.
        SessionManager.saveIdentity(app, "me", CryptoManager.generateIdentityKeyPair())
        AppLock.setPanicWipeThreshold(app, 5)
        // Four misses already registered plus the wrong PIN below reach the threshold of 5.
        repeat(4) { AppLock.registerFailedAttempt(app) }
        enter(lockOverChatList(), "0000")
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // MainActivity queues no chat list and offers to create a new identity.
        assertNull(started())
        assertTrue(main.findViewById<Button>(R.id.btnCreateIdentity).isEnabled)
        assertTrue(ContactsManager.getContacts(app).isEmpty())
    }

    @Test
    fun duressPinWipesThenUnlocks() {
        AppLock.setDuressPin(app, "9999")
        SessionManager.saveIdentity(app, "me", CryptoManager.generateIdentityKeyPair())
        val lock = lockOverChatList()
        // The duress PIN removes the identity and contacts, yet the lock screen finishes as it
        // does for a correct PIN and queues no other activity.
        enter(lock, "9999")
        assertTrue(lock.get().isFinishing)
        assertNull(started())
        assertFalse(SessionManager.hasIdentity(app))
        assertTrue(ContactsManager.getContacts(app).isEmpty())
    }

    @Test
    fun strongBiometricOpensThePromptAndSuccessUnlocks() {
        AppLock.setBiometricEnabled(app, true)
        // The shadow BiometricManager reports a strong biometric as available, so the lock screen
        // shows its biometric button.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val lock = lockOverChatList()
        idle()
        assertEquals(View.VISIBLE, lock.get().findViewById<Button>(R.id.btnBiometric).visibility)
        // A successful prompt finishes the lock screen and clears the session lock, as a correct
        // PIN does.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(lock.get().isFinishing)
        assertFalse(AppLock.sessionLocked)
    }
}
