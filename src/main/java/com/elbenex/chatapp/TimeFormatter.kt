/*
 * Turns epoch-millisecond timestamps into display text, rereading the 12/24 h setting and the date
 * pattern from SessionManager on every call. Calendar days are compared in the device's default
 * time zone.
 */
package com.elbenex.chatapp

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Message times in the user's date format and 12/24 h setting (SessionManager). */
object TimeFormatter {

    private fun timePattern(context: Context) = if (SessionManager.isTime24h(context)) "HH:mm" else "h:mm a"

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * callers or threads.
     */
    private fun format(pattern: String, ts: Long) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ts))

    /** Chat list: the time for today, "yesterday" for yesterday, else the date. */
    fun formatListTimestamp(context: Context, ts: Long): String {
        val day = Calendar.getInstance().apply { timeInMillis = ts }
        val today = Calendar.getInstance()
        // This is now minus one calendar day. Because sameDay compares year and day of year
        // together, 31 December counts as yesterday on 1 January.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        fun sameDay(a: Calendar, b: Calendar) =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        return when {
            sameDay(day, today) -> format(timePattern(context), ts)
            sameDay(day, yesterday) -> context.getString(R.string.yesterday)
            else -> format(SessionManager.getDateFormat(context), ts)
        }
    }

    /**
     * Bubbles always show the time only, even for messages from earlier days.
     */
    fun formatBubbleTimestamp(context: Context, ts: Long): String = format(timePattern(context), ts)
}
