/*
 * Lets the owner manage fabricated contacts and set a separate decoy PIN. Contacts come from
 * DecoyStore into a plain string list whose rows line up one-to-one with the contacts field, so
 * clicks and long clicks index that field directly. A tap opens DecoyChatEditorActivity with the
 * contact's uuid and name as extras, and onResume reloads so message counts reflect edits made
 * there. The PIN flow runs entry, a worker-thread conflict check against the real and duress PINs,
 * then a confirmation dialog before AppLock stores it.
 */
package com.elbenex.chatapp

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Lists the decoy contacts and lets the owner author their faked conversations.
 * Also where the decoy PIN is set.
 */
class DecoyEditorActivity : AppCompatActivity() {

    private lateinit var lvContacts: ListView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Snapshot from the last reload; row positions in the list are indexes into this list, so it
     * must be replaced together with the adapter contents.
     */
    private var contacts: List<DecoyStore.DecoyContact> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decoy_editor)
        supportActionBar?.hide()

        lvContacts = findViewById(R.id.lvDecoyContacts)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        lvContacts.adapter = adapter

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAddDecoyContact).setOnClickListener { promptAddContact() }
        findViewById<Button>(R.id.btnDecoyPin).setOnClickListener { showDecoyPinOptions() }

        lvContacts.setOnItemClickListener { _, _, pos, _ ->
            val c = contacts[pos]
            val i = Intent(this, DecoyChatEditorActivity::class.java)
            i.putExtra("contact_uuid", c.uuid)
            i.putExtra("contact_name", c.name)
            startActivity(i)
        }
        lvContacts.setOnItemLongClickListener { _, _, pos, _ ->
            showContactMenu(contacts[pos]); true
        }
    }

    override fun onResume() {
        super.onResume()
        // Also covers the return from a contact created in promptAddContact, which opens the
        // editor without reloading first.
        reload()
    }

    private fun reload() {
        contacts = DecoyStore.getContacts(this)
        adapter.clear()
        // Each row reads that contact's messages just to count them, so reload costs one
        // getMessages call per contact; a contact "Anna" with 3 messages shows as "Anna  (3 …)"
        // followed by the count label string.
        adapter.addAll(contacts.map { c ->
            val count = DecoyStore.getMessages(this, c.uuid).size
            "${c.name}  (${count} ${getString(R.string.decoy_messages_count)})"
        })
        adapter.notifyDataSetChanged()
    }

    private fun promptAddContact() {
        val input = EditText(this).apply { hint = getString(R.string.decoy_contact_name_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.decoy_add_contact)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // Blank or whitespace-only names are dropped silently and no contact is created.
                if (name.isNotEmpty()) {
                    val c = DecoyStore.addContact(this, name)
                    // Jump straight into authoring the new conversation.
                    val i = Intent(this, DecoyChatEditorActivity::class.java)
                    i.putExtra("contact_uuid", c.uuid)
                    i.putExtra("contact_name", c.name)
                    startActivity(i)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showContactMenu(contact: DecoyStore.DecoyContact) {
        AlertDialog.Builder(this)
            .setTitle(contact.name)
            .setItems(arrayOf(getString(R.string.rename), getString(R.string.delete))) { _, which ->
                when (which) {
                    0 -> promptRename(contact)
                    // Deletion happens at once with no confirmation, then the list is rebuilt.
                    1 -> { DecoyStore.removeContact(this, contact.uuid); reload() }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun promptRename(contact: DecoyStore.DecoyContact) {
        val input = EditText(this).apply { setText(contact.name) }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isNotEmpty()) { DecoyStore.renameContact(this, contact.uuid, name); reload() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── Decoy PIN ────────────────────────────────────────────────

    private fun pinInput(): EditText = EditText(this).apply {
        // Opens a numeric keypad and masks the typed digits.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = getString(R.string.decoy_pin_hint)
    }

    private fun showDecoyPinOptions() {
        // With no decoy PIN yet there is nothing to change or remove, so the menu is skipped.
        if (!AppLock.isDecoyPinSet(this)) { promptNewDecoyPin(); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.set_decoy_pin)
            .setItems(arrayOf(getString(R.string.change_pin_action), getString(R.string.remove_pin_action))) { _, which ->
                when (which) {
                    0 -> promptNewDecoyPin()
                    1 -> { AppLock.removeDecoyPin(this); Toast.makeText(this, R.string.decoy_pin_removed, Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun promptNewDecoyPin() {
        val input = pinInput()
        AlertDialog.Builder(this)
            .setTitle(R.string.new_decoy_pin_title)
            .setView(input)
            .setPositiveButton(R.string.next) { _, _ ->
                val pin = input.text.toString()
                // Only length is checked: "123" is rejected, "1234" continues.
                if (pin.length < 4) {
                    Toast.makeText(this, R.string.pin_too_short, Toast.LENGTH_SHORT).show()
                } else {
                    // The decoy PIN must differ from the real PIN and the duress PIN.
                    Thread {
                        // The checks run on a worker thread and the result is posted back with
                        // runOnUiThread, since toasts and dialogs must be shown on the UI thread;
                        // typing the real PIN here makes conflict true and the flow stops.
                        val conflict = AppLock.verifyPin(this, pin) || AppLock.verifyDuressPin(this, pin)
                        runOnUiThread {
                            if (conflict) Toast.makeText(this, R.string.decoy_pin_conflict, Toast.LENGTH_LONG).show()
                            else confirmNewDecoyPin(pin)
                        }
                    }.start()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmNewDecoyPin(pin: String) {
        val input = pinInput()
        input.hint = getString(R.string.repeat_pin_hint)
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_pin_title)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                if (input.text.toString() != pin) {
                    Toast.makeText(this, R.string.pins_dont_match, Toast.LENGTH_SHORT).show()
                } else {
                    // Reached only after both entries match; the conflict check is not repeated at
                    // this step.
                    AppLock.setDecoyPin(this, pin)
                    Toast.makeText(this, R.string.decoy_pin_set, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
