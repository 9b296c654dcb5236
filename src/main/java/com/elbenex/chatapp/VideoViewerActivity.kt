/*
 * Full-screen activity that plays the video at the "path" extra in a VideoView with a
 * MediaController, over a black background, with a back label in the top-left corner. Without the
 * extra it closes immediately.
 */
package com.elbenex.chatapp

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Pun-ekran video plejer (VideoView + MediaController) za putanju iz
 * intent extra "path".
 */
class VideoViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        val path = intent.getStringExtra(ImageViewerActivity.EXTRA_PATH)
        if (path == null) { finish(); return }

        // The sizes below are dp values multiplied by density. At density 2, the 12dp padding
        // becomes 24px left and right and 12px top and bottom.
        val density = resources.displayMetrics.density
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        val video = VideoView(this)
        root.addView(video, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        ))

        val back = TextView(this).apply {
            text = "‹"
            textSize = 34f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            val pad = (12 * density).toInt()
            setPadding(pad, pad / 2, pad, pad / 2)
            setOnClickListener { finish() }
        }
        // Added after the video, so it is drawn on top of it.
        root.addView(back, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START
        ).apply { topMargin = (8 * density).toInt(); leftMargin = (4 * density).toInt() })

        setContentView(root)

        val controller = MediaController(this)
        // Anchoring to the video view places the controller's overlay over the video.
        controller.setAnchorView(video)
        video.setMediaController(controller)
        video.setVideoURI(Uri.parse(path))
        // Playback starts by itself once the video is prepared and plays one time. The empty
        // completion listener leaves the activity open after the end.
        video.setOnPreparedListener { it.isLooping = false; video.start() }
        video.setOnCompletionListener { }
    }
}
