/*
 * Draws a ring-shaped progress indicator: a full circular track, with an arc on top that starts at
 * the top, runs clockwise and sweeps in proportion to progress from 0 to 100. Setting progress
 * clamps the value and redraws.
 */
package com.elbenex.chatapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircularProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var progress: Int = 0
        set(value) {
            // Out-of-range input is clamped, so 150 stores 100 and -5 stores 0. This keeps the
            // sweep within one full turn.
            field = value.coerceIn(0, 100)
            invalidate()
        }

    /**
     * The stroke is 2.5 dp in pixels, for example 7.5 px at density 3.
     */
    private val strokeWidthPx = 2.5f * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = 0x4DFFFFFF.toInt()
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = 0xFFFFFFFF.toInt()
    }

    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A stroke is centred on its path, so insetting by half its width keeps the whole ring
        // inside the view bounds.
        val inset = strokeWidthPx / 2f
        rect.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(rect, -90f, 360f, false, trackPaint)
        if (progress > 0) {
            // At -90 degrees the arc starts at twelve o'clock, and 40 percent gives a 144 degree
            // sweep. At zero this draw is skipped.
            canvas.drawArc(rect, -90f, 360f * progress / 100f, false, progressPaint)
        }
    }
}
