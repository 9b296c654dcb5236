package com.elbenex.chatapp

import android.media.MediaPlayer

/** Plays one voice message at a time through a single MediaPlayer. */
object AudioPlayer {

    private var player: MediaPlayer? = null

    /** The file being played or paused; null when stopped. */
    var playingPath: String? = null
        private set
    var isPaused: Boolean = false
        private set

    /** Position as a fraction 0..1 of the duration; 0 when nothing plays. */
    val progress: Float
        get() {
            val p = player ?: return 0f
            val d = p.duration
            return if (d > 0) (p.currentPosition.toFloat() / d).coerceIn(0f, 1f) else 0f
        }

    /** Starts [path] from the beginning, stopping whatever played before; [onDone] runs when it ends. */
    fun play(path: String, onDone: () -> Unit = {}) {
        stop()
        player = MediaPlayer().apply {
            setDataSource(path)
            setOnCompletionListener { stop(); onDone() }
            prepare()
            start()
        }
        playingPath = path
        isPaused = false
    }

    fun pause() {
        player?.pause()
        isPaused = true
    }

    fun resume() {
        player?.start()
        isPaused = false
    }

    fun stop() {
        player?.release()
        player = null
        playingPath = null
        isPaused = false
    }

    fun seekTo(fraction: Float) {
        val p = player ?: return
        p.seekTo((fraction * p.duration).toInt())
    }
}
