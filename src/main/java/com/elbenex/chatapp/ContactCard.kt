/*
 * Shows a contact's uuid as a QR code in a dialog, from which it can be copied or shared. Sharing
 * branches two ways. Through chat, the user picks a saved contact, a "contact" payload goes out
 * through MessageSender, and a local sent copy is stored only on success. Through the system, a
 * warning must be confirmed before a plain-text ACTION_SEND chooser opens. parseLegacyContact
 * turns text starting with Kontakt: or Contact: back into a name and uuid pair.
 */
package com.elbenex.chatapp

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.util.UUID

/** Shared UUID contact card handling (QR display plus chat/system sharing). */
object ContactCard {
    /**
     * Matches the 8-4-4-4-12 hex layout of a uuid anywhere in the text, in either letter case.
     */
    private val UUID_RE = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /** Parses legacy "Kontakt:/Contact:" text into a (name, uuid) pair. */
    fun parseLegacyContact(text: String?): Pair<String, String>? {
        // Null input returns null, and leading whitespace is ignored.
        val t = text?.trimStart() ?: return null
        // The prefix check ignores case. Any other text returns null, as does text without a uuid.
        if (!t.startsWith("Kontakt:", true) && !t.startsWith("Contact:", true)) return null
        val uuid = UUID_RE.find(t)?.value ?: return null
        // The name is the rest of the first line after the first colon. If that is blank, it falls
        // back to the uuid's first 8 characters. For example, "Contact: Team\n<uuid>" yields Team,
        // while "Contact:\n<uuid>" yields the 8-character prefix.
        val name = t.substringAfter(':').substringBefore('\n').trim().ifBlank { uuid.take(8) }
        return name to uuid
    }

    fun show(activity: Activity, contactName: String, uuid: String) {
        // The QR code encodes only the uuid string, at 600 by 600 px.
        val qr = BarcodeEncoder().encodeBitmap(uuid, BarcodeFormat.QR_CODE, 600, 600)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
        }
        layout.addView(ImageView(activity).apply { setImageBitmap(qr) })
        layout.addView(TextView(activity).apply {
            text = uuid; gravity = Gravity.CENTER
            // The text is selectable, so the uuid can also be copied by hand.
            typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
            setPadding(0, 24, 0, 0)
        })
        AlertDialog.Builder(activity)
            .setTitle(contactName)
            .setView(layout)
            .setPositiveButton(R.string.share) { _, _ -> chooseShareMethod(activity, contactName, uuid) }
            .setNeutralButton(R.string.copy) { _, _ ->
                activity.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("uuid", uuid))
                Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun chooseShareMethod(activity: Activity, contactName: String, uuid: String) {
        AlertDialog.Builder(activity)
            .setItems(arrayOf(activity.getString(R.string.share_via_chat),
                activity.getString(R.string.share_via_system))) { _, which ->
                if (which == 0) shareThroughChat(activity, contactName, uuid)
                else confirmSystemShare(activity, contactName, uuid)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun shareThroughChat(activity: Activity, contactName: String, uuid: String) {
        val contacts = ContactsManager.getContacts(activity)
        // With no saved contacts, nothing is shown.
        if (contacts.isEmpty()) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.share_via_chat)
            .setItems(contacts.map { it.name }.toTypedArray()) { _, which ->
                val target = contacts[which]
                // Without a session uuid, the tap is ignored and nothing is sent.
                val myUuid = SessionManager.getUuid(activity) ?: return@setItems
                // A new random id is shared by the sent payload and the stored copy, so both carry
                // the same msgId.
                val msgId = UUID.randomUUID().toString()
                val payload = CryptoManager.DecryptedPayload(
                    type = CryptoManager.DecryptedPayload.TYPE_CONTACT, id = msgId, sender = myUuid,
                    message = contactName, timestamp = System.currentTimeMillis(),
                    contactUuid = uuid
                )
                MessageSender.send(activity, target.uuid, payload) { ok ->
                    activity.runOnUiThread {
                        if (ok) {
                            // The copy is stored only after a successful send, marked "sent", with
                            // the payload's timestamp. A failure stores nothing and only shows
                            // send_error.
                            MessageStore.add(activity, MessageStore.StoredMessage(
                                contactUuid = target.uuid, fromMe = true, text = contactName,
                                timestamp = payload.timestamp, id = msgId,
                                status = "sent", sharedContactUuid = uuid
                            ))
                            Toast.makeText(activity, R.string.contact_sent, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, R.string.send_error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmSystemShare(activity: Activity, contactName: String, uuid: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.share_via_system)
            .setMessage(R.string.share_unsafe_warning)
            .setPositiveButton(R.string.continue_action) { _, _ ->
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The text comes from shared_contact_message, with the name and uuid as format
                    // arguments.
                    putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.shared_contact_message, contactName, uuid))
                }
                // The chooser asks for the target app on every share.
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
