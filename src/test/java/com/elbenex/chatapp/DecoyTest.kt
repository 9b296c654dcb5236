/*
 * Robolectric tests for the decoy PIN, which unlocks into a made-up chat list, and for the editors
 * that fill that list and set the PIN. The first test counts /fetch_messages.php lines in the test
 * server's log to show the decoy list fetches nothing while the real list does. Dialogs are driven
 * through dialog(), answer and pick, while started() takes the next activity the app launched so
 * the test can build it by hand. The last test checks how the stale-decoy nag and the app-lock nag
 * take turns across starts.
 */
package com.elbenex.chatapp

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DecoyTest : AppTest() {

    /**
     * Takes the next started intent off the queue, so calls must follow the launches in order.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    private fun chatList() = Robolectric.buildActivity(ChatListActivity::class.java).setup().get()

    /**
     * Reads the alert's title through appcompat's alertTitle id; !! fails the test if there is
     * none.
     */
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun longPress(lv: ListView, position: Int) {
        lv.onItemLongClickListener.onItemLongClick(lv, null, position, 0)
        idle()
    }

    private fun enter(lock: AppLockActivity, pin: String) {
        lock.findViewById<EditText>(R.id.etPin).setText(pin)
        lock.findViewById<Button>(R.id.btnUnlock).performClick()
        // The lock screen finishes on a PIN it takes; waiting covers any check that runs
        // asynchronously.
        waitFor { lock.isFinishing }
    }

    @Test
    fun decoyPinShowsDecoyChatsFetchingNothingAndRealPinRestartsIntoRealList() {
        ServerConfig.setUrl(app, server())
        SessionManager.saveToken(app, "token") // a logged-in account: the real list fetches with it
        CryptoManager.generateKeyPair().let { SessionManager.saveKeyPair(app, it.private, it.public) }
        // Two PINs: 1234 opens the real list, 5555 the decoy one.
        AppLock.setPin(app, "1234")
        AppLock.setDecoyPin(app, "5555")
        val ana = DecoyStore.addContact(app, "Ana")
        DecoyStore.addMessage(app, DecoyStore.DecoyMessage(ana.uuid, true, "On my way", 90))
        ContactsManager.addContact(app, "real-uuid", "Real Bob")
        // The test server keeps a log per port; counting /fetch_messages.php lines shows whether a
        // list fetched.
        val log = File("target/server/server-$port.log")
        fun fetches() = log.readLines().count { "/fetch_messages.php" in it }
        var before = fetches()
        chatList() // cold start: ChatApplication locks; the list below fetches
        waitFor { fetches() > before }
        before = fetches()
        // started() gives the lock screen that the cold start launched.
        enter(Robolectric.buildActivity(AppLockActivity::class.java, started()).setup().get(), "5555")
        assertTrue(AppLock.decoySession)
        // The list that the lock screen started, built from its intent.
        val lv = Robolectric.buildActivity(ChatListActivity::class.java, started()).setup().get()
            .findViewById<ListView>(R.id.lvChats)
        // Only Ana shows, not the real contact.
        assertEquals(1, lv.adapter.count)
        val row = lv.adapter.getView(0, null, lv)
        assertEquals("Ana", row.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(app.getString(R.string.last_message_from_me, "On my way"),
            row.findViewById<TextView>(R.id.tvLastMessage).text.toString())

        // A fresh lock screen; the real PIN ends the decoy session.
        enter(Robolectric.buildActivity(AppLockActivity::class.java).setup().get(), "1234")
        assertFalse(AppLock.decoySession)
        val real = started()
        assertEquals(ChatListActivity::class.java.name, real.component?.className)
        // CLEAR_TASK drops the decoy list from the task on the way back to the real one.
        assertTrue(real.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        Robolectric.buildActivity(ChatListActivity::class.java, real).setup()
        waitFor { fetches() > before }
        // Exactly one new fetch, from the real list.
        assertEquals(before + 1, fetches()) // the decoy list fetched nothing
    }

    @Test
    fun decoyEditorEditsContactsAndSetsChangesRemovesDecoyPin() {
        AppLock.setPin(app, "1234")
        val editor = Robolectric.buildActivity(DecoyEditorActivity::class.java).setup()
        fun click(id: Int) { editor.get().findViewById<View>(id).performClick(); idle() }
        click(R.id.btnAddDecoyContact)
        // A blank name adds no contact.
        answer("  ")
        assertTrue(DecoyStore.getContacts(app).isEmpty())
        click(R.id.btnAddDecoyContact)
        answer("Ana")
        // Adding a contact opens the chat editor for Ana.
        val opened = started()
        assertEquals(DecoyChatEditorActivity::class.java.name, opened.component?.className)
        assertEquals("Ana", opened.getStringExtra("contact_name"))
        // Pause then resume reloads the contact list.
        editor.pause().resume() // back from the chat editor
        val lv = editor.get().findViewById<ListView>(R.id.lvDecoyContacts)
        longPress(lv, 0)
        pick(app.getString(R.string.rename))
        answer("Anna")
        assertEquals("Anna", DecoyStore.getContacts(app).single().name)
        longPress(lv, 0)
        pick(app.getString(R.string.delete))
        assertEquals(0, lv.adapter.count)

        click(R.id.btnDecoyPin)
        // Too short for a PIN.
        answer("12")
        assertEquals(app.getString(R.string.pin_too_short), toast())
        click(R.id.btnDecoyPin)
        // The real PIN can't be reused as the decoy PIN.
        answer("1234")
        waitFor { toast() == app.getString(R.string.decoy_pin_conflict) }
        // Two rounds: in the first, 5556 doesn't match 5555, so only the second round sets the
        // PIN.
        for (confirm in listOf("5556", "5555")) {
            click(R.id.btnDecoyPin)
            val first = dialog()
            answer("5555")
            // The confirm dialog replaces the entry dialog, so the wait is for a new instance.
            waitFor { dialog() !== first }
            answer(confirm)
        }
        assertEquals(app.getString(R.string.decoy_pin_set), toast())
        assertTrue(AppLock.isDecoyPinSet(app))
        click(R.id.btnDecoyPin)
        // With a decoy PIN set, the button offers removal.
        pick(app.getString(R.string.remove_pin_action))
        assertEquals(app.getString(R.string.decoy_pin_removed), toast())
        assertFalse(AppLock.isDecoyPinSet(app))
    }

    @Test
    fun decoyChatEditorListsAddsAndDeletesMessages() {
        val ana = DecoyStore.addContact(app, "Ana")
        DecoyStore.addMessage(app, DecoyStore.DecoyMessage(ana.uuid, false, "Hi", 90))
        val intent = Intent(app, DecoyChatEditorActivity::class.java)
            .putExtra("contact_uuid", ana.uuid).putExtra("contact_name", "Ana")
        val ed = Robolectric.buildActivity(DecoyChatEditorActivity::class.java, intent).setup().get()
        assertEquals("Ana", ed.findViewById<TextView>(R.id.tvDecoyChatName).text.toString())
        val lv = ed.findViewById<ListView>(R.id.lvDecoyMessages)
        fun row(i: Int) = lv.adapter.getItem(i).toString()
        // Each item reads sender, age and text; the message seeded with 90 shows as 1 h ago.
        assertEquals("Them · 1 h ago\nHi", row(0))

        ed.findViewById<Button>(R.id.btnAddDecoyMessage).performClick()
        idle()
        val d = dialog()
        d.findViewById<EditText>(R.id.etDecoyText)!!.setText("On my way")
        d.findViewById<RadioButton>(R.id.rbFromMe)!!.isChecked = true
        d.findViewById<EditText>(R.id.etTimeAmount)!!.setText("2")
        d.findViewById<Spinner>(R.id.spTimeUnit)!!.setSelection(2) // days
        answer()
        // Listed oldest first: 2 d ago sits above 1 h ago.
        assertEquals(listOf("Me · 2 d ago\nOn my way", "Them · 1 h ago\nHi"), listOf(row(0), row(1)))

        // A long press on row 1, Hi, asks to confirm the delete.
        longPress(lv, 1)
        assertEquals(app.getString(R.string.decoy_delete_message_confirm),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer()
        assertEquals(listOf("On my way"), DecoyStore.getMessages(app, ana.uuid).map { it.text })
        assertEquals(1, lv.adapter.count)
        // Back finishes the editor.
        ed.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(ed.isFinishing)
    }

    @Test
    fun staleNagYieldsToAppLockNagSkipsDecoySessionSnoozesAndOpensEditor() {
        ServerConfig.setUrl(app, server()) // the chat list checks for updates
        chatList()
        assertEquals(app.getString(R.string.applock_nag_title), title()) // this start's only nag
        answer(which = DialogInterface.BUTTON_NEUTRAL) // don't show again
        val shown = ShadowDialog.getShownDialogs().size
        // In a decoy session the list shows no nag at all.
        AppLock.decoySession = true
        chatList()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        AppLock.decoySession = false
        chatList() // a never-edited decoy set counts as stale
        assertEquals(app.getString(R.string.decoy_stale_title), title())
        answer() // decoy_stale_edit
        assertEquals(DecoyEditorActivity::class.java.name, started().component?.className)
        // The next start opens no new dialog, so the latest stays the same.
        val nag = dialog()
        chatList()
        assertSame(nag, dialog()) // snoozed
    }
}
