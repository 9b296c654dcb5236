package com.elbenex.chatapp

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog

/** Suggests turning the app lock on, until it is on or dismissed for ever; "not now" snoozes it. */
object AppLockNag {

    /** Returns whether the dialog was shown. */
    fun maybeShow(activity: Activity): Boolean {
        if (AppLock.decoySession || AppLock.isEnabled(activity)) return false
        if (SessionManager.isAppLockNagDismissedForever(activity)) return false
        if (System.currentTimeMillis() < SessionManager.getAppLockNagNextAt(activity)) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.applock_nag_title)
            .setMessage(R.string.applock_nag_message)
            .setPositiveButton(R.string.applock_nag_enable) { _, _ ->
                SessionManager.snoozeAppLockNag(activity)
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
            .setNegativeButton(R.string.applock_nag_not_now) { _, _ -> SessionManager.snoozeAppLockNag(activity) }
            .setNeutralButton(R.string.applock_nag_dont_show_again) { _, _ -> SessionManager.setAppLockNagDismissedForever(activity) }
            .show()
        return true
    }
}
