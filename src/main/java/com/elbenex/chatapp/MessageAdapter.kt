/*
 * Binds a list of stored chat messages to ListView rows, choosing an incoming or outgoing row
 * layout per message and filling in the bubble background, body, quote preview, timestamp and
 * status ticks. getView tries the body kinds in a fixed order: deleted, audio, contact card, image
 * or video media, and otherwise plain text. Each branch sets the visibility of every other body
 * view, because rows are recycled and may still show a previous message's content. Bubble colors
 * are read once at construction, and BubblePalette turns each into content colors that stay
 * readable on that background. Taps are not handled here; they go to the constructor callbacks
 * with the message, or with the quoted message's id.
 */
package com.elbenex.chatapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.TransitionDrawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import java.io.File

/**
 * Every callback defaults to a no-op, so a caller passes only the ones it needs. The messages list
 * is read by index each time getView or bindQuote runs, so after changing it the caller has to
 * notify the adapter in the usual BaseAdapter way.
 */
class MessageAdapter(
    private val context: Context,
    private val messages: List<MessageStore.StoredMessage>,
    private val onQuoteClick: (String) -> Unit = {},
    private val onMediaClick: (MessageStore.StoredMessage) -> Unit = {},
    private val onMediaLongClick: (MessageStore.StoredMessage) -> Unit = {},
    private val onImportContact: (MessageStore.StoredMessage) -> Unit = {},
    private val onAudioClick: (MessageStore.StoredMessage) -> Unit = {},
    private val onMediaRetry: (MessageStore.StoredMessage) -> Unit = {},
) : BaseAdapter() {

    // Bubble colors from the user's session settings
    private val inColor = SessionManager.getBubbleInColor(context)
    // Read once here, so a later change to the bubble colors only shows in an adapter created
    // after that change.
    private val outColor = SessionManager.getBubbleOutColor(context)

    // Content-color palettes derived from each bubble background,
    // so text/timestamps/ticks stay readable on light and dark bubbles.
    private val inPalette = BubblePalette(inColor)
    // Built once per direction and shared by every row of that direction.
    private val outPalette = BubblePalette(outColor)

    override fun getCount() = messages.size
    override fun getItem(position: Int) = messages[position]
    // The id is the position itself, so it changes whenever messages are inserted above a row.
    override fun getItemId(position: Int) = position.toLong()
    // Two view types, TYPE_IN and TYPE_OUT, let ListView hand back a convertView inflated from the
    // same layout that this position needs.
    override fun getViewTypeCount() = 2
    override fun getItemViewType(position: Int) = if (messages[position].fromMe) TYPE_OUT else TYPE_IN

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val msg = messages[position]
        val isOut = msg.fromMe
        val layout = if (isOut) R.layout.item_message_out else R.layout.item_message_in
        // A recycled view is reused without checking its layout; the view types above make sure it
        // matches the direction.
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)

        val p = if (isOut) outPalette else inPalette
        val bubbleColor = if (isOut) outColor else inColor
        val bubbleRes = if (isOut) R.drawable.bubble_out else R.drawable.bubble_in
        val bubbleNewRes = if (isOut) R.drawable.bubble_out_new else R.drawable.bubble_in_new

        val tvText = view.findViewById<TextView>(R.id.tvText)
        val llQuote = view.findViewById<View>(R.id.llQuote)
        val tvTime = view.findViewById<TextView>(R.id.tvTime)
        val llBubble = view.findViewById<LinearLayout>(R.id.llBubble)

        // Bubble background, both incoming and outgoing:
        // new messages show the "new" highlight bubble; highlighted messages
        // crossfade from the highlight to the normal colour; all others use the normal colour.
        val baseBg = coloredDrawable(bubbleRes, bubbleColor)
        // isNew is checked first, so a message that is both new and highlighted gets the static
        // highlight bubble with no fade.
        when {
            msg.isNew -> {
                val fd = ContextCompat.getDrawable(context, bubbleNewRes)!!
                // mutate() keeps this row's drawable state apart from other rows that load the
                // same resource.
                llBubble.background = fd.mutate()
            }
            // Show the "new" highlight bubble, then crossfade to the normal
            // coloured bubble over HIGHLIGHT_FADE_MS and stay there.
            msg.highlighted -> {
                val fd = ContextCompat.getDrawable(context, bubbleNewRes)!!
                val td = TransitionDrawable(arrayOf(fd.mutate(), baseBg))
                llBubble.background = td
                // Layer 0 fades into layer 1 (baseBg). The fade starts again each time this row is
                // rebound while highlighted stays true.
                td.startTransition(HIGHLIGHT_FADE_MS)
            }
            else -> llBubble.background = baseBg
        }

        // "New" divider on the first new incoming message
        if (!isOut) {
            val divider = view.findViewById<TextView>(R.id.tvNewDivider)
            // The previous message is checked whatever its direction. For example, if messages 3,
            // 4 and 5 are new and message 2 is not, only row 3 shows the divider. A new message at
            // position 0 always shows it.
            val firstNew = msg.isNew && (position == 0 || !messages[position - 1].isNew)
            divider.visibility = if (firstNew) View.VISIBLE else View.GONE
        }

        val flMedia = view.findViewById<View>(R.id.flMedia)
        val ivMedia = view.findViewById<ImageView>(R.id.ivMedia)
        val tvMediaDownload = view.findViewById<TextView>(R.id.tvMediaDownload)
        val llContact = view.findViewById<View>(R.id.llContact)
        val llAudio = view.findViewById<View>(R.id.llAudio)
        // A missing mime becomes "", so the audio test below is false and the media test, which
        // checks mediaMime itself, is false too.
        val mime = msg.mediaMime ?: ""

        // sendState: 0 = none, 1 = uploading, 2 = failed
        when {
            // Deleted-for-everyone placeholder: italic secondary text, never any media
            // UI or long-press actions.
            msg.deleted -> {
                tvText.text = context.getString(R.string.message_deleted)
                // Italic is reset only in the plain-text branch; the other branches hide tvText
                // instead.
                tvText.setTypeface(null, android.graphics.Typeface.ITALIC)
                tvText.setTextColor(p.secondary)
                tvText.visibility = View.VISIBLE
                llQuote.visibility = View.GONE
                flMedia.visibility = View.GONE
                llContact.visibility = View.GONE
                llAudio.visibility = View.GONE
            }
            // Audio message
            mime.startsWith("audio") -> {
                llAudio.visibility = View.VISIBLE
                tvText.visibility = View.GONE
                flMedia.visibility = View.GONE
                llContact.visibility = View.GONE
                bindQuote(view, msg, p)

                val btnPlay   = view.findViewById<ImageView>(R.id.btnAudioPlay)
                val wave      = view.findViewById<WaveformView>(R.id.waveform)
                val tvDur     = view.findViewById<TextView>(R.id.tvAudioDuration)

                tvDur.setTextColor(p.secondary)

                // "Downloaded" = a cached local file exists.
                val hasLocal = msg.localMediaPath != null && File(msg.localMediaPath).exists()
                // A message without a server id never counts as downloading.
                val isDl = msg.id.let { it != null && DownloadManager.isDownloading(it) }
                // The play/pause icon follows the player's global state, matched by file path, so
                // only the row whose file is loaded and not paused shows pause.
                val isPlaying = hasLocal && AudioPlayer.playingPath == msg.localMediaPath && !AudioPlayer.isPaused
                btnPlay.setImageResource(if (isPlaying) R.drawable.ic_audio_pause else R.drawable.ic_audio_play)
                wave.setColors(p.text, p.secondary)

                // Stable waveform id: the server id, falling back to the file path.
                val bindId = msg.id ?: msg.localMediaPath ?: ""
                // When both id and path are null this hashes the empty string, so all such rows
                // share one id.
                val waveStableId = bindId.hashCode().toLong()

                // Duration + upload/download indicator.
                // When playable, the label counts down the remaining time as playback progresses.
                val totalMs = msg.durationMs ?: 0L
                // mediaPurged is compared with false, so a null value disables the countdown just
                // as true does. For example, with totalMs = 65000 and a progress fraction of 0.4,
                // the label shows 39000 ms, which is "0:39".
                val showCountdown = hasLocal && !isDl && msg.sendState == 0 && msg.mediaPurged == false
                // Upload state wins over purged, and purged wins over download progress, so a
                // failed send shows its marker even while a download is running.
                tvDur.text = when {
                    msg.sendState == 1 -> "${msg.uploadPct}%"
                    msg.sendState == 2 -> "\u26A0"
                    msg.mediaPurged == true -> "\uD83D\uDEAB"  // 🚫 purged
                    isDl -> "${msg.downloadPct}%"
                    else -> fmtDuration(totalMs)
                }
                // Assigning null removes a countdown listener left on a recycled waveform.
                wave.onProgress = (
                    if (showCountdown) {
                        { fraction -> tvDur.text = fmtDuration(((1f - fraction) * totalMs).toLong()) }
                    } else null
                )
                wave.onSeek = { fraction -> AudioPlayer.seekTo(fraction) }
                // Load waveform bars only once the file is local.
                wave.bind(if (hasLocal) msg.localMediaPath else null, waveStableId)

                // While an upload is running (sendState 1), taps do nothing.
                llAudio.setOnClickListener {
                    if (msg.sendState == 2) onMediaRetry(msg)
                    else if (msg.sendState == 0) onAudioClick(msg)
                }
                llAudio.setOnLongClickListener { onMediaLongClick(msg); true }
            }
            // Contact card
            contactCardData(msg) != null -> {
                // Name plus a shortened uuid; Import button only on incoming cards.
                val (name, contactId) = contactCardData(msg)!!
                llContact.visibility = View.VISIBLE
                tvText.visibility = View.GONE
                flMedia.visibility = View.GONE
                llAudio.visibility = View.GONE
                bindQuote(view, msg, p)
                val tvName = view.findViewById<TextView>(R.id.tvContactName)
                val tvId   = view.findViewById<TextView>(R.id.tvContactUuid)
                val btnImp = view.findViewById<TextView>(R.id.btnImportContact)
                tvName.text = name
                tvName.setTextColor(p.text)
                // Shows the first eight characters plus an ellipsis; a shorter id is shown whole,
                // with the ellipsis still added.
                tvId.text = contactId.take(8) + "…"
                btnImp.visibility = if (isOut) View.GONE else View.VISIBLE
                btnImp.setOnClickListener { onImportContact(msg) }
            }

            // Media message (image/video)
            msg.mediaMime != null -> {
                flMedia.visibility = View.VISIBLE
                tvText.visibility = View.GONE
                llContact.visibility = View.GONE
                llAudio.visibility = View.GONE
                bindQuote(view, msg, p)

                val pbUpload = view.findViewById<CircularProgressView>(R.id.pbUpload)
                val ivArrow  = view.findViewById<ImageView>(R.id.ivDownloadArrow)

                // Thumb: embedded base64 thumbnail or the local media file
                ivMedia.setImageBitmap(decodeThumb(msg))

                // Upload/download progress + download indicator
                val hasLocal = msg.localMediaPath != null && File(msg.localMediaPath).exists()
                val isDl = msg.id.let { it != null && DownloadManager.isDownloading(it) }
                when {
                    // Upload progress comes first, then the failed marker, then download progress,
                    // and only after that the play or download indicators.
                    msg.sendState == 1 -> {
                        pbUpload.visibility = View.VISIBLE
                        pbUpload.progress = msg.uploadPct
                        tvMediaDownload.visibility = View.GONE
                        ivArrow.visibility = View.GONE
                    }
                    msg.sendState == 2 -> {
                        pbUpload.visibility = View.GONE
                        tvMediaDownload.text = "⚠"
                        tvMediaDownload.setTextColor(Color.WHITE)
                        tvMediaDownload.visibility = View.VISIBLE
                        ivArrow.visibility = View.GONE
                    }
                    isDl -> {
                        pbUpload.visibility = View.VISIBLE
                        pbUpload.progress = msg.downloadPct
                        tvMediaDownload.visibility = View.GONE
                        ivArrow.visibility = View.GONE
                    }
                    else -> {
                        pbUpload.visibility = View.GONE
                        val showPlay = mime.startsWith("video") && hasLocal
                        // Arrow = media not yet local and not purged, tap to download.
                        val needsFetch = msg.mediaPurged == false && !hasLocal
                        if (showPlay) {
                            tvMediaDownload.text = "▶"
                            tvMediaDownload.setTextColor(Color.WHITE)
                            tvMediaDownload.visibility = View.VISIBLE
                            ivArrow.visibility = View.GONE
                        } else {
                            tvMediaDownload.visibility = View.GONE
                            ivArrow.visibility = if (needsFetch) View.VISIBLE else View.GONE
                        }
                    }
                }

                flMedia.setOnClickListener {
                    // Failed sends go to the retry callback, everything else opens the media.
                    if (msg.sendState == 2) onMediaRetry(msg)
                    else onMediaClick(msg)
                }
                flMedia.setOnLongClickListener { onMediaLongClick(msg); true }
            }

            else -> {
                flMedia.visibility = View.GONE
                llContact.visibility = View.GONE
                llAudio.visibility = View.GONE
                tvText.visibility = View.VISIBLE
                tvText.text = msg.text
                tvText.setTypeface(null, android.graphics.Typeface.NORMAL)
                tvText.setTextColor(p.text)
                bindQuote(view, msg, p)
            }
        }

        tvTime.text = TimeFormatter.formatBubbleTimestamp(context, msg.timestamp)
        tvTime.setTextColor(p.secondary)

        if (isOut) {
            // Status ticks: read = blue ✓✓, delivered = grey ✓✓,
            // otherwise a single grey ✓.
            val tvStatus = view.findViewById<TextView>(R.id.tvStatus)
            // Deleted messages and messages without a server id show no status.
            if (msg.deleted || msg.id == null) {
                tvStatus.text = ""
            } else when (msg.status) {
                CryptoManager.DecryptedPayload.STATUS_READ -> {
                    tvStatus.text = "✓✓"
                    tvStatus.setTextColor(p.readBlue)
                }
                CryptoManager.DecryptedPayload.STATUS_DELIVERED -> {
                    tvStatus.text = "✓✓"
                    tvStatus.setTextColor(p.secondary)
                }
                else -> {
                    tvStatus.text = "✓"
                    tvStatus.setTextColor(p.secondary)
                }
            }
        }

        return view
    }

    /** Content-color palette derived from a bubble background color. */
    private class BubblePalette(bubbleColor: Int) {
        /**
         * ColorUtils luminance runs from 0 (black) to 1 (white). Mid-grey #808080 gives about
         * 0.22, which counts as dark and gets white text; pure white gives 1.0 and gets black
         * text.
         */
        val darkBackground = ColorUtils.calculateLuminance(bubbleColor) < 0.5
        val text = if (darkBackground) Color.WHITE else Color.BLACK
        val secondary = if (darkBackground) 0xB3FFFFFF.toInt() else 0x66000000
        val readBlue = if (darkBackground) 0xFF82B1FF.toInt() else 0xFF1E88E5.toInt()
        val quoteBg = if (darkBackground) 0x33FFFFFF else 0x22000000
        val quoteText = if (darkBackground) 0xCCFFFFFF.toInt() else 0x99000000.toInt()
    }

    // Fresh mutated copy of the drawable, tinted with the given color.
    private fun coloredDrawable(res: Int, color: Int): Drawable {
        // mutate() keeps the color change from reaching other users of the same resource. A
        // GradientDrawable gets its fill replaced, while any other drawable is tinted.
        val d = ContextCompat.getDrawable(context, res)!!.mutate()
        if (d is GradientDrawable) d.setColor(color) else d.setTint(color)
        return d
    }

    private fun fmtDuration(ms: Long?): String {
        // Integer division drops partial seconds. For example, 125000 ms gives 125 s, which shows
        // as "2:05"; a null or zero duration shows "0:00".
        val total = ((ms ?: 0L) / 1000).toInt()
        return "%d:%02d".format(total / 60, total % 60)
    }

    /** Contact-card body → (display name, uuid). Shared cards store the
     *  uuid on the message; legacy contact text messages are parsed by ContactCard. */
    private fun contactCardData(m: MessageStore.StoredMessage): Pair<String, String>? {
        // When a shared uuid is present, the whole message text is used as the display name.
        val shared = m.sharedContactUuid
        if (shared != null) return m.text to shared
        return ContactCard.parseLegacyContact(m.text)
    }

    // An embedded thumbnail wins over the local file. If the file can't be decoded, as with a
    // video, BitmapFactory returns null.
    private fun decodeThumb(message: MessageStore.StoredMessage): Bitmap? {
        message.thumb?.let { b64 ->
            val b = Base64.decode(b64, Base64.NO_WRAP)
            return BitmapFactory.decodeByteArray(b, 0, b.size)
        }
        message.localMediaPath?.let { path ->
            if (File(path).exists()) return BitmapFactory.decodeFile(path)
        }
        return null
    }

    private fun bindQuote(itemView: View, message: MessageStore.StoredMessage, p: BubblePalette) {
        val llQuote = itemView.findViewById<View>(R.id.llQuote)
        val ivQuoteThumb = itemView.findViewById<ImageView>(R.id.ivQuoteThumb)
        val tvQuote = itemView.findViewById<TextView>(R.id.tvQuote)

        // The listener is cleared as well, so a recycled row can't jump to a quote from its
        // previous message.
        if (message.replyTo == null && message.replyPreview == null) {
            llQuote.visibility = View.GONE
            llQuote.setOnClickListener(null)
            return
        }

        // Resolve the original from the in-memory list so a media
        // reply shows the original's thumbnail.
        val original = message.replyTo?.let { id -> messages.find { it.id == id } }
        // A reply to a deleted message shows the placeholder, no thumbnail.
        val thumb = if (original != null && !original.deleted) decodeThumb(original) else null
        if (thumb != null) {
            ivQuoteThumb.setImageBitmap(thumb)
            ivQuoteThumb.visibility = View.VISIBLE
            tvQuote.visibility = View.GONE
        } else {
            ivQuoteThumb.visibility = View.GONE
            tvQuote.visibility = View.VISIBLE
            // A loaded original (deleted or not) is used first, then the stored preview, then the
            // missing-original string.
            tvQuote.text = when {
                original != null && original.deleted -> context.getString(R.string.message_deleted)
                original != null -> original.text
                message.replyPreview != null -> message.replyPreview
                else -> context.getString(R.string.reply_original_missing)
            }
            // Only the text path sets a color; a thumbnail needs none.
            tvQuote.setTextColor(p.quoteText)
        }
        // Each bind creates a freshly tinted copy of the quote drawable so rows don't share one
        // background.
        llQuote.background = coloredDrawable(R.drawable.quote_block, p.quoteBg)
        llQuote.visibility = View.VISIBLE
        // The quote is clickable only when the original was found in the list; its id is the one
        // that matched replyTo, so it is never null here.
        llQuote.setOnClickListener(original?.id?.let { targetId -> View.OnClickListener { onQuoteClick(targetId) } })
    }

    companion object {
        /**
         * These must stay in the range 0 to getViewTypeCount() - 1, as ListView requires.
         */
        private const val TYPE_IN = 0
        private const val TYPE_OUT = 1
        private val LIGHT_GREEN = Color.parseColor("#8BC34A")
        // Duration of the crossfade from the highlight to the normal bubble colour.
        const val HIGHLIGHT_FADE_MS = 3000
    }
}
