package com.elbenex.chatapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * One picture per contact in app-private storage (filesDir/avatars/<uuid>.jpg), saved the way
 * ChatBackgroundStore saves the chat background.
 */
object AvatarStore {

    private fun dir(context: Context) = File(context.filesDir, "avatars").apply { mkdirs() }

    private fun file(context: Context, uuid: String) = File(dir(context), "$uuid.jpg")

    fun save(context: Context, uuid: String, sourceUri: Uri): Boolean {
        return try {
            val stream = context.contentResolver.openInputStream(sourceUri) ?: return false
            val original = stream.use { BitmapFactory.decodeStream(it) } ?: return false
            // Longest side capped at 512 px; smaller pictures are kept at full size.
            val scale = 512f / maxOf(original.width, original.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * scale).toInt(),
                    (original.height * scale).toInt(),
                    true
                )
            } else original
            FileOutputStream(file(context, uuid)).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun load(context: Context, uuid: String): Bitmap? {
        val f = file(context, uuid)
        return if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    fun delete(context: Context, uuid: String) {
        file(context, uuid).delete()
    }

    fun deleteAll(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }

    /** Moves the picture to the contact's new uuid, if there is one. */
    fun migrate(context: Context, oldUuid: String, newUuid: String) {
        val from = file(context, oldUuid)
        if (from.exists()) from.renameTo(file(context, newUuid))
    }
}
