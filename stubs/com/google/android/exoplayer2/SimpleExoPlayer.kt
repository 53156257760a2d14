// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): it decodes and renders nothing, but keeps
// honest state: what was prepared, the current item, the position (advancing while it plays),
// playWhenReady, and it tells its listeners when that state changes. Preparing completes on the next
// turn of the main looper, as buffering would.
package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource

class SimpleExoPlayer internal constructor() : ExoPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.EventListener>()
    private var playRequested = false
    private var ready = false
    private var positionMs = 0L
    private var positionSince = SystemClock.elapsedRealtime()

    private var mediaSources: List<MediaSource> = emptyList()
    private var currentWindowIndex = 0

    override var playWhenReady: Boolean
        get() = playRequested
        set(value) = update { playRequested = value }

    override val isPlaying get() = ready && playRequested

    override val playbackState
        get() = when {
            mediaSources.isEmpty() -> Player.STATE_IDLE
            ready -> Player.STATE_READY
            else -> Player.STATE_BUFFERING
        }

    override val currentPosition
        get() = positionMs + if (isPlaying) SystemClock.elapsedRealtime() - positionSince else 0L

    override fun prepare(mediaSource: MediaSource) {
        update {
            mediaSources = (mediaSource as? ConcatenatingMediaSource)?.mediaSources?.toList() ?: listOf(mediaSource)
            ready = false
            currentWindowIndex = 0
            positionMs = 0L
        }
        handler.post { update { ready = mediaSources.isNotEmpty() } }
    }

    override fun seekTo(positionMs: Long) = seekTo(currentWindowIndex, positionMs)

    /**
     * An out-of-range windowIndex is stored as given, while ExoPlayer throws
     * IllegalSeekPositionException.
     */
    override fun seekTo(windowIndex: Int, positionMs: Long) = update {
        currentWindowIndex = windowIndex
        this.positionMs = positionMs
    }

    override fun addListener(listener: Player.EventListener) {
        listeners += listener
    }

    override fun removeListener(listener: Player.EventListener) {
        listeners -= listener
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        update {
            playRequested = false
            ready = false
            mediaSources = emptyList()
        }
        listeners.clear()
    }

    private fun update(change: () -> Unit) {
        val wasPlaying = isPlaying
        val oldState = playbackState to playRequested
        positionMs = currentPosition
        change()
        positionSince = SystemClock.elapsedRealtime()
        val snapshot = listeners.toList()
        if (oldState != playbackState to playRequested) snapshot.forEach { it.onPlayerStateChanged(playRequested, playbackState) }
        if (wasPlaying != isPlaying) snapshot.forEach { it.onIsPlayingChanged(isPlaying) }
    }
}
