/*
 * Keeps one chat background image as a JPEG in the app's private files directory. save decodes an
 * image from a content Uri, shrinks it so its longer side is at most 1920 pixels and overwrites
 * the file, while load, exists and delete all act on that same file.
 */
package com.elbenex.chatapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object ChatBackgroundStore {

    private fun file(context: Context) = File(context.filesDir, "chat_background.jpg")

    fun save(context: Context, sourceUri: Uri): Boolean {
        return try {
            // A missing stream or an undecodable image returns false before the existing file is
            // touched.
            val stream = context.contentResolver.openInputStream(sourceUri) ?: return false
            val original = stream.use { BitmapFactory.decodeStream(it) } ?: return false
            val maxDim = 1920f
            // A 3840x2160 image gives scale 0.5 and is stored as 1920x1080, while any image whose
            // longer side is 1920 or less gives scale of at least 1 and is kept unscaled.
            val scale = maxDim / maxOf(original.width, original.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * scale).toInt(),
                    (original.height * scale).toInt(),
                    true
                )
            } else original
            val out = file(context)
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun load(context: Context): Bitmap? {
        val f = file(context)
        return if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    fun delete(context: Context) {
        file(context).delete()
    }

    fun exists(context: Context): Boolean = file(context).exists()
}
