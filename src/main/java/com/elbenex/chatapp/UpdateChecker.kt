package com.elbenex.chatapp

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Asks version.php for the newest release and offers UpdateDownloader when it is newer than this build. */
object UpdateChecker {

    /** [manual] (the settings screen) also reports checking, up to date and failure with toasts. */
    fun checkForUpdate(activity: Activity, manual: Boolean = false) {
        if (manual) Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
        ApiService.checkVersion { info ->
            // The answer arrives on an OkHttp thread.
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                when {
                    info == null -> if (manual) Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
                    info.versionCode > BuildConfig.VERSION_CODE -> showDialog(activity, info)
                    manual -> Toast.makeText(activity, R.string.update_already_latest, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Below min_supported_versionCode the update is required: no "later", no cancelling. */
    private fun showDialog(activity: Activity, info: ApiService.VersionInfo) {
        val required = BuildConfig.VERSION_CODE < info.min_supported_versionCode
        var message = activity.getString(R.string.update_new_version, info.versionName)
        if (!info.release_notes.isNullOrBlank()) message += "\n\n" + info.release_notes
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (required) R.string.update_required_title else R.string.update_available_title)
            .setMessage(message)
            .setCancelable(!required)
            .setPositiveButton(R.string.update_download_install) { _, _ -> UpdateDownloader.downloadAndInstall(activity, info) }
        if (!required) builder.setNegativeButton(R.string.update_remind_later, null)
        builder.show()
    }
}
