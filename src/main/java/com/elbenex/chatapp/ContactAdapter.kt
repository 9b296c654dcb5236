/*
 * Binds each contact to an item_contact row showing the name, a circular avatar, a last-message
 * preview with its time, and an unread badge. getView reads summaries and manualUnread on every
 * bind, so a caller that replaces them must notify the adapter for visible rows to change. The
 * avatar comes from AvatarStore, or a generated letter bitmap when none is stored.
 */
package com.elbenex.chatapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

class ContactAdapter(
    private val context: Context,
    private val contacts: List<ContactsManager.Contact>
) : BaseAdapter() {

    /**
     * Keyed by contact uuid. A contact with no entry shows no preview, no time and no count.
     */
    var summaries: Map<String, MessageStore.ConversationSummary> = emptyMap()
    /**
     * Contact uuids flagged unread by hand. They only show a badge when there is no counted
     * unread.
     */
    var manualUnread: Set<String> = emptySet()

    override fun getCount() = contacts.size
    override fun getItem(position: Int) = contacts[position]
    /**
     * The id is just the position, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row may still hold another contact's data, so every branch below sets text
        // and visibility explicitly.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false)
        val contact = contacts[position]
        val sum = summaries[contact.uuid]

        view.findViewById<TextView>(R.id.tvName).text = contact.name

        val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
        // When no avatar is stored, the fallback bitmap is rebuilt on every bind.
        val avatarBitmap = AvatarStore.load(context, contact.uuid) ?: initialAvatar(contact)
        val rounded = RoundedBitmapDrawableFactory.create(context.resources, avatarBitmap)
        rounded.isCircular = true
        ivAvatar.setImageDrawable(rounded)

        val tvLast = view.findViewById<TextView>(R.id.tvLastMessage)
        val tvTime = view.findViewById<TextView>(R.id.tvTime)
        if (sum != null) {
            // A deleted last message shows the message_deleted string instead of its text.
            val preview = if (sum.lastDeleted) context.getString(R.string.message_deleted) else sum.lastText!!
            // Own messages pass the preview as the format argument of last_message_from_me.
            tvLast.text = if (sum.lastFromMe) context.getString(R.string.last_message_from_me, preview) else preview
            tvLast.visibility = View.VISIBLE
            tvTime.text = TimeFormatter.formatListTimestamp(context, sum.lastTimestamp)
            tvTime.visibility = View.VISIBLE
        } else {
            tvLast.visibility = View.GONE
            tvTime.visibility = View.GONE
        }

        val tvUnread = view.findViewById<TextView>(R.id.tvUnread)
        // A missing summary counts as zero unread.
        val unread = sum?.unread ?: 0
        // A counted unread wins: a count of 3 shows "3". With a count of zero and a manual flag,
        // the badge is shown with no text, as a plain marker.
        when {
            unread > 0 -> { tvUnread.text = unread.toString(); tvUnread.visibility = View.VISIBLE }
            contact.uuid in manualUnread -> { tvUnread.text = ""; tvUnread.visibility = View.VISIBLE }
            else -> tvUnread.visibility = View.GONE
        }

        return view
    }

    /**
     * Draws a 128 px circle filled with a colour chosen from the uuid's hash, so one uuid always
     * gets the same colour. The upper-cased first letter of the name is centred on it.
     */
    private fun initialAvatar(contact: ContactsManager.Contact): Bitmap {
        val size = 128
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val colors = intArrayOf(0xFF7E57C2.toInt(), 0xFF26A69A.toInt(), 0xFFEF5350.toInt(),
            0xFF5C6BC0.toInt(), 0xFFFFA726.toInt(), 0xFF66BB6A.toInt(),
            0xFF29B6F6.toInt(), 0xFFEC407A.toInt())
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The absolute hash modulo 8 picks the index, so a hash of 13 picks index 5.
            color = colors[Math.abs(contact.uuid.hashCode()) % colors.size]
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = size * 0.45f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // An empty name falls back to "?".
        val letter = contact.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        // Ascent is negative and descent positive. Shifting the centre by minus half their sum
        // puts the glyph's middle on the circle's middle. For example, ascent -50 and descent 14
        // give y = 64 + 18 = 82.
        val y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, y, textPaint)
        return bitmap
    }
}
