package com.elbenex.chatapp

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AlertDialog

/**
 * Shared decoy-staleness nag. No-ops while a decoy session is active, or when the
 * decoy is still fresh / the nag is snoozed.
 */
object DecoyStaleNag {

    fun maybeShow(activity: Activity) {
        // Never shown while a decoy session is active, so it cannot appear on the fabricated
        // screens.
        if (AppLock.decoySession) return
        if (!DecoyStore.isStale(activity)) return
        // A snooze holds back the prompt until the stored time, even if the decoy data is still
        // stale.
        if (System.currentTimeMillis() < DecoyStore.getStaleNagNextAt(activity)) return

        AlertDialog.Builder(activity)
            .setTitle(R.string.decoy_stale_title)
            .setMessage(R.string.decoy_stale_message)
            .setPositiveButton(R.string.decoy_stale_edit) { _, _ ->
                DecoyStore.snoozeStaleNag(activity)
                activity.startActivity(Intent(activity, DecoyEditorActivity::class.java))
            }
            .setNegativeButton(R.string.decoy_stale_dismiss) { _, _ ->
                DecoyStore.snoozeStaleNag(activity)
            }
            .setOnCancelListener {
                // Cancelling with back or an outside tap also snoozes. Every way out of the dialog
                // therefore pushes the next prompt back.
                DecoyStore.snoozeStaleNag(activity)
            }
            .show()
    }
}
