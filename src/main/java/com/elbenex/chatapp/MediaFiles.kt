package com.elbenex.chatapp

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Lokalne medijske datoteke. Datoteka se zove po blob ID-ju.
 *
 * Lokacija: privatni filesDir/media/.
 */
object MediaFiles {

    /**
     * Created on every access, so callers never need to check that the media folder exists first.
     */
    private fun dir(context: Context): File = File(context.filesDir, "media").apply {
        if (!exists()) mkdirs()
    }

    fun fileFor(context: Context, blobId: String): File = File(dir(context), blobId)

    fun save(context: Context, blobId: String, data: ByteArray): String {
        val f = fileFor(context, blobId)
        // Overwrites any existing file with the same blob ID in full.
        f.writeBytes(data)
        return f.absolutePath
    }

    fun exists(context: Context, blobId: String): Boolean = fileFor(context, blobId).exists()

    /** Preimenuje datoteku [fromName] u [toName] ako postoji; vraća putanju odredišne datoteke. */
    fun rename(context: Context, fromName: String, toName: String): String {
        val from = fileFor(context, fromName)
        val to = fileFor(context, toName)
        // When the source is missing nothing moves, yet the target path is still returned; a
        // failed renameTo result is ignored too.
        if (from.exists()) from.renameTo(to)
        return to.absolutePath
    }

    fun deleteAll(context: Context) {
        // Deletes only direct children; a null listing (unreadable or missing folder) does
        // nothing.
        dir(context).listFiles()?.forEach { it.delete() }
    }

    /**
     * Spremi bajtove u galeriju korisnika (MediaStore), pod Pictures/ChatApp. WebP kao webp,
     * inače jpg. Vraća true na uspjehu.
     */
    fun saveToGallery(context: Context, data: ByteArray, mime: String = "image/webp"): Boolean {
        return try {
            // Any MIME without "webp" gets a jpg name, even when the MIME_TYPE stored is something
            // else.
            val ext = if (mime.contains("webp")) "webp" else "jpg"
            // Millisecond timestamp in the name, so two saves in the same millisecond produce the
            // same display name.
            val name = "ChatApp_${System.currentTimeMillis()}.$ext"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ChatApp")
            }
            // A null insert (no entry created) counts as failure before any bytes are written.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            context.contentResolver.openOutputStream(uri)?.use { it.write(data) } ?: return false
            true
        } catch (e: Exception) {
            false
        }
    }

    data class Usage(val totalBytes: Long, val count: Int)

    /** Ukupno zauzeće i broj lokalnih medijskih datoteka. */
    fun totalUsage(context: Context): Usage {
        /**
         * A null listing reports zero usage instead of failing.
         */
        val files = dir(context).listFiles() ?: return Usage(0, 0)
        return Usage(files.sumOf { it.length() }, files.size)
    }

    /**
     * Prostor + broj po kontaktu: preslikava mediaRef zapise iz poruka na lokalne datoteke.
     * Vraća mapu kontakt-uid -> Usage (samo kontakti koji imaju postojeće datoteke).
     */
    fun usageByContact(context: Context): Map<String, Usage> {
        val d = dir(context)
        val acc = LinkedHashMap<String, Usage>()
        // A contact with several refs to the same file counts it once per ref, so totals can
        // exceed totalUsage.
        MessageStore.allMediaRefs(context).forEach { (uid, ref) ->
            val f = File(d, ref)
            if (f.exists()) {
                val cur = acc[uid] ?: Usage(0, 0)
                acc[uid] = Usage(cur.totalBytes + f.length(), cur.count + 1)
            }
        }
        return acc
    }

    /** Briše lokalne medijske datoteke iz razgovora s danim kontaktom. Vraća broj izbrisanih. */
    fun deleteForContact(context: Context, contactUuid: String): Int {
        var n = 0
        MessageStore.allMediaRefs(context).filter { it.first == contactUuid }.forEach { (_, ref) ->
            val f = File(dir(context), ref)
            // Counts only files that actually existed and were deleted; refs to missing files are
            // skipped.
            if (f.exists() && f.delete()) n++
        }
        // Stored paths are cleared for the contact even when some deletions failed.
        MessageStore.clearLocalMediaPaths(context, contactUuid)
        return n
    }

    /** Briše datoteke starije od [days] dana; očisti putanje na nepostojeće datoteke. Vraća broj izbrisanih. */
    fun deleteOlderThan(context: Context, days: Int): Int {
        // Long arithmetic avoids Int overflow; e.g. 30 days = 2,592,000,000 ms, above
        // Int.MAX_VALUE.
        val cutoff = System.currentTimeMillis() - days * 24L * 3600L * 1000L
        var n = 0
        dir(context).listFiles()?.forEach { f ->
            if (f.lastModified() < cutoff && f.delete()) n++
        }
        // Runs after deletion so messages stop pointing at files removed here or earlier.
        MessageStore.clearMissingMediaPaths(context)
        return n
    }
}
