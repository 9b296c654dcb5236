/*
 * Shows an image file, whose path comes in the intent extra, full screen on black inside a
 * ZoomableImageView, with a back arrow laid over the top left corner. A missing path or an
 * undecodable file finishes the activity before any view is built.
 */
package com.elbenex.chatapp

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Pregled slike preko CIJELOG ekrana sa zumiranjem (ZoomableImageView).
 */
class ImageViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ekran, ne dijalog.
        supportActionBar?.hide()

        val path = intent.getStringExtra(EXTRA_PATH)
        val bitmap = path?.let { BitmapFactory.decodeFile(it) }
        if (bitmap == null) {
            finish()
            return
        }

        // Sve mjere ovdje vode računa o gustini ekrana, ne misle da su piksele
        val dp = resources.displayMetrics.density

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        // The lambda lets the viewer close the activity itself.
        val viewer = ZoomableImageView(this) { finish() }.apply {
            setImageBitmap(bitmap)
        }
        root.addView(viewer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Strelica nazad u gornjem lijevom uglu
        val back = TextView(this).apply {
            text = "\u2039"   // ‹
            textSize = 34f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            // Sizes are in dp times density: at density 3.0, 12 dp becomes 36 px and 6 dp becomes
            // 18 px.
            setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
            setOnClickListener { finish() }
        }
        val backParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
            topMargin = (8 * dp).toInt()
            leftMargin = (4 * dp).toInt()
        }
        // Added after the viewer, so FrameLayout draws it on top and offers it taps first.
        root.addView(back, backParams)

        setContentView(root)
    }

    companion object {
        /**
         * Key under which callers put the file path.
         */
        const val EXTRA_PATH = "path"
    }
}
