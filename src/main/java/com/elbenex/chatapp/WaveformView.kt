/*
 * Draws a voice message's playback progress as a row of rounded bars with seeded random heights,
 * colouring the bars up to the current position. bind attaches a path and seed. While AudioPlayer
 * reports that path playing and unpaused, a per-frame ticker copies its progress and redraws.
 * Dragging on the playing message sets progress locally and reports it through onSeek. refresh
 * must be called when playback state changes, because the ticker stops itself for good on pause or
 * when another path starts.
 */
package com.elbenex.chatapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.random.Random

/**
 * Talasasti progres glasovne poruke: stubići pseudo-slučajne visine (iz seed-a),
 * obojeni do trenutne pozicije. Tap/prevlačenje menja poziciju dok se
 * ta poruka pušta.
 */
class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var onSeek: ((Float) -> Unit)? = null   // tap/drag → pozicija za seek
    var onProgress: ((Float) -> Unit)? = null // pri svakoj promeni progresa

    private var downX = 0f
    private var path: String? = null
    private var seed = 0L
    /**
     * Playback fraction from 0 to 1. onDraw multiplies it by the bar count.
     */
    private var progress = 0f
    /**
     * True during a drag, so the ticker does not overwrite the position set by the finger.
     */
    private var seeking = false

    private val barPaintPlayed = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaintRemaining = Paint(Paint.ANTI_ALIAS_FLAG)

    private var bars = FloatArray(0)

    private val density = resources.displayMetrics.density
    private val barWidth = density * 2.5f
    private val barGap = density * 2f
    /**
     * Each bar gets between 0.12 and 1.0 of the drawable height, so quiet spots still show a stub.
     */
    private val minBarFrac = 0.12f
    private val rect = RectF()

    init {
        barPaintPlayed.color = 0xFF4CAF50.toInt()
        barPaintRemaining.color = 0x66888888
    }

    /**
     * Reposts itself every animation frame while this path is playing, unpaused and not being
     * dragged. Once any of these fails it stops, and only syncAnimation starts it again.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (AudioPlayer.playingPath == path && !AudioPlayer.isPaused && !seeking) {
                progress = AudioPlayer.progress
                onProgress?.invoke(progress)
                invalidate()
                postOnAnimation(this)
            }
        }
    }

    fun setColors(played: Int, remaining: Int) {
        barPaintPlayed.color = played
        barPaintRemaining.color = remaining
        invalidate()
    }

    fun bind(path: String?, seed: Long) {
        this.path = path
        this.seed = seed
        // Bar count depends on the current width. Binding before layout leaves bars empty until
        // onSizeChanged fills them.
        generateBars(seed)
        progress = if (AudioPlayer.playingPath == path) AudioPlayer.progress else 0f
        onProgress?.invoke(progress)
        invalidate()
        syncAnimation()
    }

    private fun generateBars(seed: Long) {
        val count = barCount()
        if (count <= 0) {
            bars = FloatArray(0)
            return
        }
        // The same seed and count always give the same heights, so a recycled view draws a message
        // the same way each time.
        val r = Random(seed)
        bars = FloatArray(count) { minBarFrac + (1f - minBarFrac) * r.nextFloat() }
    }

    private fun barCount(): Int {
        val w = width - paddingLeft - paddingRight
        if (w <= 0) return 0
        // Example: 300px of content width at density 2 gives 5px bars with 4px gaps, and 300 / 9
        // gives 33 bars.
        return (w / (barWidth + barGap)).toInt().coerceAtLeast(1)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (bars.isEmpty() || bars.size != barCount()) {
            // Regenerated from the seed passed to bind, so a message looks the same before and
            // after layout.
            generateBars(seed)
        }
    }

    private fun syncAnimation() {
        // Removing the ticker first keeps at most one frame loop pending when bind or refresh run
        // repeatedly.
        removeCallbacks(ticker)
        // A message with no file (path null) must not match "nothing playing" (playingPath null).
        if (path != null && AudioPlayer.playingPath == path && !AudioPlayer.isPaused) {
            postOnAnimation(ticker)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        val h = (height - paddingTop - paddingBottom).toFloat()
        val cy = paddingTop + h / 2f
        val radius = barWidth / 2f
        var x = paddingLeft.toFloat()
        // With 33 bars and progress 0.5, bars 0 to 15 use the played paint.
        val playedBars = (progress * bars.size).toInt()
        for (i in bars.indices) {
            // The floor of barWidth keeps tiny bars round. With h = 40 at density 2, 0.12 × 40 =
            // 4.8 is raised to 5.
            val bh = (bars[i] * h).coerceAtLeast(barWidth)
            rect.set(x, cy - bh / 2f, x + barWidth, cy + bh / 2f)
            canvas.drawRoundRect(rect, radius, radius, if (i < playedBars) barPaintPlayed else barPaintRemaining)
            x += barWidth + barGap
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false for a message that is not the current one passes the touch on to the
        // parent.
        if (AudioPlayer.playingPath != path) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                seeking = true
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                updateSeek(event.x)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (seeking) { updateSeek(event.x); return true }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The ticker stopped during the drag; it starts again if the message still plays.
                if (seeking) { seeking = false; parent?.requestDisallowInterceptTouchEvent(false); syncAnimation(); return true }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun updateSeek(x: Float) {
        val usable = width - paddingLeft - paddingRight
        if (usable <= 0) return
        // Example: width 200 with 10px padding on each side leaves 180 usable pixels, so a touch
        // at x 100 maps to 90 / 180 = 0.5. Touches outside the bars clamp to 0 or 1.
        val f = ((x - paddingLeft) / usable).coerceIn(0f, 1f)
        progress = f
        invalidate()
        onSeek?.invoke(f)
        onProgress?.invoke(f)
    }

    /**
     * Re-reads the player state for the bound path and resets to 0 when another message is
     * playing. It then restarts or stops the ticker to match.
     */
    fun refresh() {
        progress = if (AudioPlayer.playingPath == path) AudioPlayer.progress else 0f
        onProgress?.invoke(progress)
        invalidate()
        syncAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the frame loop so a detached view keeps nothing posted.
        removeCallbacks(ticker)
    }
}
