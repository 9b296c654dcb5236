/*
 * Shows the contact list, ordered by most recent conversation, and opens chats and contact actions
 * from it. reloadContacts refills the shared contacts list from ContactsManager and MessageStore
 * and hands summaries and the manual-unread set to the adapter; it runs on create, on resume,
 * after a sync reports changes and after each edit. New contacts come from a QR scan or a typed
 * uuid, are looked up through ApiService for their keys, then named and saved. The contact whose
 * avatar is being picked is carried across the picker and activity recreation.
 */
package com.elbenex.chatapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class ChatListActivity : AppCompatActivity() {

    private lateinit var btnNewChat: Button
    private lateinit var btnSettings: TextView
    private lateinit var lvChats: ListView
    private lateinit var adapter: ContactAdapter
    private val contacts = mutableListOf<ContactsManager.Contact>()

    /**
     * The result is ignored, so the list works the same whether or not the permission is granted.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Holds the contact whose picture is being picked between launching the picker and its result,
     * and is cleared after every result, including a cancelled one where uri is null.
     */
    private var avatarTargetUuid: String? = null
    private val avatarPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = avatarTargetUuid
        if (uri != null && target != null) {
            if (AvatarStore.save(this, target, uri)) reloadContacts()
            else Toast.makeText(this, getString(R.string.cannot_load_image), Toast.LENGTH_SHORT).show()
        }
        avatarTargetUuid = null
    }

    /**
     * contents is null when the scan is cancelled, and any scanned text is treated as a contact
     * uuid.
     */
    private val qrScanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { scannedUuid -> askContactName(scannedUuid) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        avatarTargetUuid = savedInstanceState?.getString("avatar_target_uuid")
        supportActionBar?.hide()

        btnNewChat  = findViewById(R.id.btnNewChat)
        btnSettings = findViewById(R.id.btnSettings)
        lvChats     = findViewById(R.id.lvChats)

        adapter = ContactAdapter(this, contacts)
        lvChats.adapter = adapter

        reloadContacts()
        UpdateChecker.checkForUpdate(this)
        // At most one nag appears per creation, because DecoyStaleNag is only tried when
        // AppLockNag.maybeShow returns false.
        if (!AppLockNag.maybeShow(this)) {
            DecoyStaleNag.maybeShow(this)
        }
        FcmService.createNotificationChannel(this)
        // The POST_NOTIFICATIONS runtime permission only exists from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        btnNewChat.setOnClickListener { showAddContactDialog() }
        btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        // position indexes contacts, the same list the adapter shows, so it matches the displayed
        // order.
        lvChats.setOnItemClickListener { _, _, position, _ ->
            val contact = contacts[position]
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("recipient_uuid", contact.uuid)
            intent.putExtra("recipient_name", contact.name)
            startActivity(intent)
        }

        lvChats.setOnItemLongClickListener { _, _, position, _ ->
            val contact = contacts[position]
            // Unread means either real unread messages or the manual flag, and this snapshot taken
            // when the menu opens decides what option 0 does.
            val hasUnread = MessageStore.unreadCount(this, contact.uuid) > 0
                || MessageStore.manualUnreadSet(this).contains(contact.uuid)
            val markLabel = getString(if (hasUnread) R.string.mark_read else R.string.mark_unread)
            val options = arrayOf(
                markLabel,
                getString(R.string.share_contact),
                getString(R.string.rename),
                getString(R.string.change_picture),
                getString(R.string.delete)
            )
            AlertDialog.Builder(this)
                .setTitle("${contact.name} (${contact.uuid.take(8)}…)")
                .setItems(options) { _, which ->
                    when (which) {
                        // which follows the order of the options array, so reordering the array
                        // means reordering these branches.
                        0 -> {
                            if (hasUnread) {
                                MessageStore.markRead(this, contact.uuid)
                                FcmService.refreshBadge(this)
                            } else {
                                MessageStore.setManualUnread(this, contact.uuid, true)
                            }
                            reloadContacts()
                        }
                        1 -> ContactCard.show(this, contact.name, contact.uuid)
                        2 -> renameContact(contact)
                        3 -> {
                            avatarTargetUuid = contact.uuid
                            // Set before leaving for the picker, as startQrScan does before the
                            // scanner.
                            AppLock.suppressNextLock = true
                            avatarPicker.launch("image/*")
                        }
                        4 -> confirmDeleteContact(contact)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            // Returning true consumes the long press so the item click does not also open the
            // chat.
            true
        }
    }

    // The picker's contact outlives a recreation while the picker is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("avatar_target_uuid", avatarTargetUuid)
    }

    override fun onResume() {
        super.onResume()
        // Local data is shown at once, and the list is only rebuilt again if the sync reports a
        // change; the callback is moved to the UI thread before touching views.
        reloadContacts()
        MessageSync.fetchAndStore(this) { _, changed ->
            if (changed) runOnUiThread { reloadContacts() }
        }
    }

    private fun reloadContacts() {
        val summaries = MessageStore.conversationSummaries(this)
        // contacts is the adapter's backing list, so it is refilled in place rather than replaced.
        contacts.clear()
        // Sortieren nach letzter Aktivität (neueste Konversation zuerst).
        contacts.addAll(ContactsManager.getContacts(this).sortedByDescending {
            // Contacts without a conversation sort as timestamp 0, i.e. last, and
            // sortedByDescending is stable, so ties keep ContactsManager order.
            summaries[it.uuid]?.lastTimestamp ?: 0L
        })
        adapter.summaries = summaries
        adapter.manualUnread = MessageStore.manualUnreadSet(this)
        adapter.notifyDataSetChanged()
    }

    private fun renameContact(contact: ContactsManager.Contact) {
        val input = android.widget.EditText(this).apply { setText(contact.name) }
        AlertDialog.Builder(this)
            .setTitle(R.string.new_name_title)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty()) {
                    // Renaming re-adds the contact under the same uuid with its existing keys and
                    // the new name; a blank name changes nothing.
                    ContactsManager.addContact(this, contact.uuid, newName, contact.publicKey, contact.identityKey)
                    reloadContacts()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteContact(contact: ContactsManager.Contact) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_contact_title)
            .setMessage(getString(R.string.delete_contact_message, contact.name))
            .setPositiveButton(R.string.delete) { _, _ ->
                ContactsManager.removeContact(this, contact.uuid)
                // Removing a contact also deletes its stored messages and avatar before the list
                // is rebuilt.
                MessageStore.deleteConversation(this, contact.uuid)
                AvatarStore.delete(this, contact.uuid)
                reloadContacts()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showAddContactDialog() {
        val options = arrayOf(getString(R.string.scan_qr), getString(R.string.enter_uuid_manually))
        AlertDialog.Builder(this)
            .setTitle(R.string.add_contact_title)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> startQrScan()
                    1 -> showManualUuidDialog()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startQrScan() {
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.qr_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(true)
        AppLock.suppressNextLock = true
        qrScanner.launch(options)
    }

    private fun showManualUuidDialog() {
        val input = android.widget.EditText(this).apply {
            hint = getString(R.string.contact_uuid_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_uuid_title)
            .setView(input)
            .setPositiveButton(R.string.next) { _, _ ->
                val uuid = input.text.toString().trim()
                // A blank entry is ignored; otherwise a typed uuid takes the same path as a
                // scanned one.
                if (uuid.isNotEmpty()) askContactName(uuid)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askContactName(uuid: String) {
        // The uuid is checked with the server before a name is asked for, and all dialog work is
        // moved to the UI thread.
        ApiService.getPublicKey(uuid) { success, responseBody ->
            runOnUiThread {
                if (!success) {
                    Toast.makeText(this, getString(R.string.uuid_not_found), Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }

                // A malformed body gives a null keyJson, so both keys become null and the contact
                // is still saved without them.
                val keyJson = try {
                    Gson().fromJson(responseBody, com.google.gson.JsonObject::class.java)
                } catch (e: Exception) { null }
                // JSON null values are treated as missing instead of being read with asString.
                val publicKey = keyJson?.get("public_key")?.takeUnless { it.isJsonNull }?.asString
                val identityKey = keyJson?.get("identity_public_key")?.takeUnless { it.isJsonNull }?.asString

                val input = android.widget.EditText(this).apply {
                    hint = getString(R.string.contact_name_hint)
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.contact_name_title)
                    .setView(input)
                    .setPositiveButton(R.string.save) { _, _ ->
                        val name = input.text.toString().trim().ifEmpty { uuid.take(8) }
                        ContactsManager.addContact(this, uuid, name, publicKey, identityKey)
                        reloadContacts()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }
}
