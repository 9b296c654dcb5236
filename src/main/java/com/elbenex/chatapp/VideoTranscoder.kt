/*
 * Re-encodes a video from a Uri into an H.264/AAC MP4 scaled to a fixed height, using a Media3
 * Transformer with a requested bitrate. transcode only starts the export and returns. The result
 * arrives later through the listener, which passes onDone either the output file or null. Callers
 * must wait for onDone before touching the file.
 */
package com.elbenex.chatapp

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File

/**
 * Transkoduje (skalira) video na TARGET_HEIGHT piksela sa TARGET_BITRATE.
 *
 * Koristi androidx.media3 Transformer.
 */
object VideoTranscoder {

    /** Ciljna visina videa (480p). */
    private const val TARGET_HEIGHT = 480
    private const val TARGET_BITRATE = 1_200_000 // 1.2 Mbps

    fun transcode(context: Context, input: Uri, onDone: (File?) -> Unit) {
        // Output goes under the app's private files directory in tmp, and mkdirs does nothing if
        // that directory already exists. The millisecond timestamp gives each call its own file
        // name.
        val outDir = File(context.filesDir, "tmp").apply { mkdirs() }
        val outFile = File(outDir, "vid_${System.currentTimeMillis()}.mp4")

        // The bitrate is only requested from the encoder factory, so the encoder may settle on a
        // different value.
        val encoderFactory = DefaultEncoderFactory.Builder(context.applicationContext)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder()
                    .setBitrate(TARGET_BITRATE)
                    .build()
            )
            .build()

        val transformer = Transformer.Builder(context.applicationContext)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, result: ExportResult) {
                    Log.d("ChatApp", "Transkod OK: ${outFile.length()} bajtova (bilo: ${File(input.path ?: "").length()})")
                    // A missing or empty output is reported as null, the same as a failed export.
                    onDone(if (outFile.exists() && outFile.length() > 0) outFile else null)
                }
                override fun onError(composition: Composition, result: ExportResult, e: ExportException) {
                    Log.e("ChatApp", "Transkod NEUSPEO: ${e.message}", e)
                    // The partial output is deleted, so a failed export leaves no file behind.
                    outFile.delete()
                    onDone(null)
                }
            })
            .build()

        // Skalira na TARGET_HEIGHT uz zadržan odnos stranica
        val effects = Effects(
            emptyList(),
            listOf(Presentation.createForHeight(TARGET_HEIGHT))
        )

        val editedMediaItem = EditedMediaItem.Builder(MediaItem.fromUri(input))
            .setEffects(effects)
            .build()

        // Export runs asynchronously. onDone is called from onCompleted or onError, never from
        // this method directly.
        transformer.start(editedMediaItem, outFile.absolutePath)
    }
}
