/*
 * Shows a drawable scaled and centred to fit the view, then lets one Matrix carry the pinch and
 * drag changes on top of that fit. A new drawable or a new view size resets the matrix and zoom
 * through fit(). The scale detector multiplies zoom within 1..MAX_ZOOM around the pinch focus. The
 * gesture detector pans only while zoomed and passes confirmed single taps to onTap.
 */
package com.elbenex.chatapp

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image fitted to the view, with pinch zoom (up to MAX_ZOOM) and dragging while zoomed; a single
 * tap calls [onTap].
 */
class ZoomableImageView(context: Context, private val onTap: () -> Unit) : AppCompatImageView(context) {

    private val m = Matrix()
    /** Zoom over the fitted size; 1 = fitted. */
    private var zoom = 1f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // f is the step that is actually allowed. At zoom 4 with scaleFactor 1.5, the product
            // 6 is clamped to 5, so f = 1.25 and zoom ends at exactly 5; at zoom 1, any shrink
            // gives f = 1.
            val f = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM) / zoom
            zoom *= f
            m.postScale(f, f, detector.focusX, detector.focusY)
            // Back at the fitted size, the picture is centred again.
            if (zoom == 1f) fit() else imageMatrix = m
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onTap(); return true }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // GestureDetector reports distances as the last position minus the current one, so
            // they are negated to move the picture with the finger. At fitted size, drags are
            // ignored.
            if (zoom > 1f) { m.postTranslate(-distanceX, -distanceY); imageMatrix = m }
            return true
        }
    })

    init { scaleType = ScaleType.MATRIX }

    private fun fit() {
        val d = drawable ?: return
        // Before layout the view has size 0, which would map the image into an empty rect.
        // onSizeChanged calls fit again once a real size is known.
        if (width == 0 || height == 0) return
        m.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        zoom = 1f
        imageMatrix = m
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        gestures.onTouchEvent(event)
        // Returning true keeps the rest of the gesture coming to this view, which both detectors
        // need to track pinches and drags.
        return true
    }

    companion object {
        private const val MAX_ZOOM = 5f
    }
}
