/*
 * Robolectric tests for ChatListActivity. The @Before points the app at the test server and seeds
 * three contacts and three messages timed against now. Each test opens the list, through open()
 * when the app-lock nag must stay out of the way, or directly when the nag is under test. The
 * tests check rows built from the adapter, the long-press contact menu, each answer to the nag,
 * and adding a contact by a typed or scanned uuid.
 */
package com.elbenex.chatapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ChatListActivityTest : AppTest() {

    /**
     * Taken once per test; message times and nag snooze times are compared against it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun contacts() {
        ServerConfig.setUrl(app, server())
        ContactsManager.addContact(app, "a", "Ana")
        ContactsManager.addContact(app, "b", "Bo")
        ContactsManager.addContact(app, "c", "Cy")
        // Ana has one outgoing message a minute ago, already read. Bo has two unread incoming ones
        // 2 s and 1 s ago, and Cy has none, so by latest activity the order is Bo, Ana, Cy.
        MessageStore.add(app, MessageStore.StoredMessage("a", true, "hi Ana", now - 60_000, id = "1", status = "read"))
        MessageStore.add(app, MessageStore.StoredMessage("b", false, "one", now - 2_000, id = "2"))
        MessageStore.add(app, MessageStore.StoredMessage("b", false, "two", now - 1_000, id = "3"))
    }

    private fun open(): ActivityController<ChatListActivity> {
        // Marks the nag dismissed for good, so no dialog covers the list.
        SessionManager.setAppLockNagDismissedForever(app)
        return Robolectric.buildActivity(ChatListActivity::class.java).setup()
    }

    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list)
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)

    @Test
    fun listsContactsByLastActivityWithPreviewTimeAndUnreadBadge() {
        val list = open().get().findViewById<ListView>(R.id.lvChats)
        assertEquals(listOf("Bo", "Ana", "Cy"), (0..2).map { text(row(list, it), R.id.tvName).text.toString() })
        val bo = row(list, 0)
        assertEquals("two", text(bo, R.id.tvLastMessage).text.toString())
        // Bo's two unread incoming messages.
        assertEquals("2", text(bo, R.id.tvUnread).text.toString())
        assertEquals(TimeFormatter.formatListTimestamp(app, now - 1_000), text(bo, R.id.tvTime).text.toString())
        val ana = row(list, 1)
        // An own last message is shown through the last_message_from_me format.
        assertEquals(app.getString(R.string.last_message_from_me, "hi Ana"), text(ana, R.id.tvLastMessage).text.toString())
        assertEquals(View.GONE, text(ana, R.id.tvUnread).visibility)
        // Cy has no messages, so the preview line is hidden.
        assertEquals(View.GONE, text(row(list, 2), R.id.tvLastMessage).visibility)
    }

    @Test
    fun contactMenuMarksReadAndUnreadRenamesAndDeletes() {
        val screen = open()
        val list = screen.get().findViewById<ListView>(R.id.lvChats)
        // Calls the list's long-click listener as a long press on row i would.
        fun menu(i: Int) = list.onItemLongClickListener.onItemLongClick(list, null, i, 0)

        menu(0); pick(app.getString(R.string.mark_read))
        assertEquals(0, MessageStore.unreadCount(app, "b"))
        menu(0); pick(app.getString(R.string.mark_unread))
        assertTrue("b" in MessageStore.manualUnreadSet(app))
        // A manual unread mark shows an empty but visible badge.
        assertEquals("", text(row(list, 0), R.id.tvUnread).text.toString())
        assertEquals(View.VISIBLE, text(row(list, 0), R.id.tvUnread).visibility)
        // Opening and pausing the chat clears the mark, and the list shows it once resumed.
        list.performItemClick(null, 0, 0) // opening the chat clears the mark
        screen.pause()
        Robolectric.buildActivity(ChatActivity::class.java, shadowOf(app).nextStartedActivity).setup().pause()
        screen.resume()
        assertEquals(View.GONE, text(row(list, 0), R.id.tvUnread).visibility)

        menu(1); pick(app.getString(R.string.rename)); answer("Anna")
        assertEquals("Anna", ContactsManager.getContact(app, "a")!!.name)

        // Deleting Bo at row 0 also removes his messages, leaving two rows.
        menu(0); pick(app.getString(R.string.delete)); answer()
        assertNull(ContactsManager.getContact(app, "b"))
        assertTrue(MessageStore.getMessages(app, "b").isEmpty())
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun appLockNagAnswers() {
        // Enable: opens the settings and snoozes.
        var activity = Robolectric.buildActivity(ChatListActivity::class.java).setup().get()
        // Answers the nag that setup() opened.
        answer(which = DialogInterface.BUTTON_POSITIVE)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Snoozed: the next time to show it is later than now.
        assertTrue(SessionManager.getAppLockNagNextAt(app) > now)
        // Snoozed: not shown again on the next start.
        assertFalse(AppLockNag.maybeShow(activity))

        // After logout the next start shows the nag again, as the answer below needs.
        SessionManager.logout(app)
        activity = Robolectric.buildActivity(ChatListActivity::class.java).setup().get()
        // Negative only snoozes; the nag isn't dismissed for good.
        answer(which = DialogInterface.BUTTON_NEGATIVE)
        assertTrue(SessionManager.getAppLockNagNextAt(app) > now)
        assertFalse(SessionManager.isAppLockNagDismissedForever(app))

        SessionManager.logout(app)
        Robolectric.buildActivity(ChatListActivity::class.java).setup()
        // Neutral dismisses it for good and clears the snooze time to 0.
        answer(which = DialogInterface.BUTTON_NEUTRAL)
        assertTrue(SessionManager.isAppLockNagDismissedForever(app))
        assertEquals(0L, SessionManager.getAppLockNagNextAt(app))
    }

    @Test
    fun addsContactByTypedOrScannedUuid() {
        val bob = register()
        val activity = open().get()
        fun add(way: Int) {
            activity.findViewById<Button>(R.id.btnNewChat).performClick()
            idle()
            pick(app.getString(way))
        }
        // An unknown uuid ends in uuid_not_found after the server lookup.
        add(R.string.enter_uuid_manually); answer("nobody")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.uuid_not_found) }

        add(R.string.scan_qr)
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        // A scanner's result carries the scanned text in the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", bob.uuid))
        // The name dialog opens once the scanned uuid is found.
        waitFor { ShadowDialog.getLatestDialog().isShowing }
        answer("Bob")
        val contact = ContactsManager.getContact(app, bob.uuid)!!
        assertEquals("Bob", contact.name)
        // The contact keeps bob's encryption key as a string and his identity key.
        assertEquals(CryptoManager.publicKeyToString(bob.enc.public), contact.publicKey)
        assertEquals(bob.keys.publicKeyBase64, contact.identityKey)
        // The three seeded contacts plus Bob.
        assertEquals(4, activity.findViewById<ListView>(R.id.lvChats).adapter.count)
    }
}
