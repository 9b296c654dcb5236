/*
 * Downloads the release APK on a background thread, checks its SHA-256 against the expected hash
 * in the version info, and hands the file to the system package installer. downloadAndInstall
 * first shows a progress dialog that cannot be cancelled. A worker thread then reuses the cached
 * file if its hash already matches, or streams the download into that file while posting
 * percentage updates to the UI thread. Each outcome dismisses the dialog on the UI thread; a hash
 * mismatch or an exception deletes the file and shows a toast. installApk either sends the user to
 * the unknown-sources settings or launches the installer through a FileProvider URI.
 */
package com.elbenex.chatapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Preuzimanje APK-a + obvezna SHA-256 provjera + instalacija kroz sustavni installer (FileProvider). */
object UpdateDownloader {

    /**
     * The read timeout bounds each wait for data, not the whole transfer, so a large file can
     * download slowly as long as bytes keep arriving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun downloadAndInstall(activity: Activity, info: ApiService.VersionInfo) {
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_update_progress, null)
        val pb = dialogView.findViewById<ProgressBar>(R.id.pbUpdate)
        val tvPct = dialogView.findViewById<TextView>(R.id.tvProgressPercent)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_downloading)
            .setView(dialogView)
            .setCancelable(false)
            .show()
        // Keeps the screen on only while the progress dialog's window is showing.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Thread {
            // The name is fixed inside the app cache, so each download overwrites the previous one
            // and a later call can find and reuse a verified copy.
            val dest = File(activity.cacheDir, "update.apk")
            try {
                // Ako već postoji valjan download, ponovno ga koristi.
                if (dest.exists() && sha256Of(dest).equals(info.sha256, ignoreCase = true)) {
                    activity.runOnUiThread { dialog.dismiss(); installApk(activity, dest) }
                    return@Thread
                }
                val url = ApiService.baseUrl + "/downloads/chatapp-release.apk"
                val request = Request.Builder().url(url).build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("prazan odgovor")
                    val total = body.contentLength()
                    // contentLength is -1 when the server sends no length; the bar then stays
                    // indeterminate and the percentage text is never updated.
                    activity.runOnUiThread { pb.isIndeterminate = total <= 0 }
                    body.byteStream().use { input ->
                        dest.outputStream().use { output ->
                            val buf = ByteArray(65536)
                            var downloaded = 0L
                            var lastPct = -1
                            while (true) {
                                val n = input.read(buf)
                                if (n == -1) break
                                output.write(buf, 0, n)
                                downloaded += n
                                if (total > 0) {
                                    // Multiplying before dividing keeps integer precision; for
                                    // example, 5,000,000 of 20,000,000 bytes gives 25.
                                    val pct = (downloaded * 100 / total).toInt()
                                    // Posts to the UI only when the whole percentage changes, so
                                    // there are at most about 101 posts instead of one per 64 KB
                                    // buffer.
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        activity.runOnUiThread {
                                            pb.progress = pct
                                            tvPct.text = "$pct%"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The hash is taken after the streams are closed, so it covers the whole file on
                // disk; a mismatch deletes the file so the reuse check cannot pick it up later.
                if (!sha256Of(dest).equals(info.sha256, ignoreCase = true)) {
                    dest.delete()
                    activity.runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(activity, R.string.update_hash_mismatch, Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                activity.runOnUiThread {
                    dialog.dismiss()
                    installApk(activity, dest)
                }
            } catch (e: Exception) {
                // This also removes a partial file left by a failed or interrupted transfer.
                dest.delete()
                activity.runOnUiThread {
                    dialog.dismiss()
                    Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(16384)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in total; the callers compare
        // ignoring case, so an uppercase expected hash also matches.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun installApk(activity: Activity, file: File) {
        // Without install permission, the user is sent to this app's settings screen and nothing
        // is retried automatically; a later call finds the verified cached file and installs it
        // directly.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Korisnik prvo mora dopustiti instalacije iz ovog izvora.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
            Toast.makeText(activity, R.string.update_allow_install_source, Toast.LENGTH_LONG).show()
            return
        }
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; the authority must match a
            // provider declared for this package.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        activity.startActivity(intent)
    }
}
