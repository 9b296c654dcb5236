/*
 * Shows one decoy contact's fake messages from DecoyStore, oldest first, and edits them through
 * two dialogs. A message is added with its text, its direction and an age given as an amount and a
 * unit, which is converted to minutes before it is stored. A long press on a row deletes that
 * message after a confirmation. Every write is followed by reload(), which reads the store again,
 * so the screen always shows what is stored.
 */
package com.elbenex.chatapp

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Authors one decoy contact's faked conversation: each message has a direction and an age, which
 * DecoySession turns into a timestamp relative to the moment the decoy session opens.
 */
class DecoyChatEditorActivity : AppCompatActivity() {

    private lateinit var contactUuid: String
    private lateinit var adapter: ArrayAdapter<String>
    /** Same order as the adapter rows, oldest first. */
    private var messages: List<DecoyStore.DecoyMessage> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decoy_chat_editor)
        supportActionBar?.hide()

        // When the extra is missing this becomes an empty string, and every read and every new
        // message then uses that as the contact key.
        contactUuid = intent.getStringExtra("contact_uuid") ?: ""
        findViewById<TextView>(R.id.tvDecoyChatName).text = intent.getStringExtra("contact_name")

        val lvMessages = findViewById<ListView>(R.id.lvDecoyMessages)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        lvMessages.adapter = adapter

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAddDecoyMessage).setOnClickListener { promptAddMessage() }
        // The row position indexes messages directly, which holds because reload() fills the
        // adapter from that same list in the same order.
        lvMessages.setOnItemLongClickListener { _, _, pos, _ ->
            confirmDelete(messages[pos]); true
        }
        reload()
    }

    private fun reload() {
        // Sorting by age descending puts the largest offset first. For example, a message 2880
        // minutes old is listed above one that is 180 minutes old.
        messages = DecoyStore.getMessages(this, contactUuid).sortedByDescending { it.offsetMinutes }
        adapter.clear()
        // e.g. "Them · 2 hours ago\nSee you there"
        adapter.addAll(messages.map { m ->
            val who = getString(if (m.fromMe) R.string.decoy_from_me else R.string.decoy_from_them)
            "$who · ${ago(m.offsetMinutes)}\n${m.text}"
        })
        adapter.notifyDataSetChanged()
    }

    /**
     * Integer division rounds down: 59 shows as minutes, 90 as 1 hour and 3000 as 2 days.
     */
    private fun ago(minutes: Long): String = when {
        minutes < 60 -> getString(R.string.decoy_ago_minutes, minutes)
        minutes < 24 * 60 -> getString(R.string.decoy_ago_hours, minutes / 60)
        else -> getString(R.string.decoy_ago_days, minutes / (24 * 60))
    }

    private fun promptAddMessage() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_decoy_message, null)
        val etText = view.findViewById<EditText>(R.id.etDecoyText)
        val rgDirection = view.findViewById<RadioGroup>(R.id.rgDirection)
        val etAmount = view.findViewById<EditText>(R.id.etTimeAmount)
        val spUnit = view.findViewById<Spinner>(R.id.spTimeUnit)
        AlertDialog.Builder(this)
            .setTitle(R.string.decoy_add_message)
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                val text = etText.text.toString().trim()
                // A blank text saves nothing, as a blank contact name does in the contact editor.
                if (text.isNotEmpty()) {
                    // decoy_time_units: minutes, hours, days.
                    val unit = longArrayOf(1L, 60L, 24 * 60L)[spUnit.selectedItemPosition]
                    // An empty or non-numeric amount becomes 0, so the message is dated at the
                    // moment the session opens. An amount of 3 with hours selected stores 180
                    // minutes.
                    val amount = etAmount.text.toString().toLongOrNull() ?: 0L
                    DecoyStore.addMessage(this, DecoyStore.DecoyMessage(
                        contactUuid, rgDirection.checkedRadioButtonId == R.id.rbFromMe, text, amount * unit))
                    reload()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * DecoyStore removes the first stored entry equal to this one, so of two identical messages
     * only one goes per confirmation.
     */
    private fun confirmDelete(message: DecoyStore.DecoyMessage) {
        AlertDialog.Builder(this)
            .setMessage(R.string.decoy_delete_message_confirm)
            .setPositiveButton(R.string.delete) { _, _ -> DecoyStore.removeMessage(this, message); reload() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
