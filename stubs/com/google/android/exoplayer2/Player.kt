// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): the player's interface.
package com.google.android.exoplayer2

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = Unit
        fun onIsPlayingChanged(isPlaying: Boolean) = Unit
    }

    var playWhenReady: Boolean
    val isPlaying: Boolean
    val playbackState: Int
    val currentPosition: Long
    fun seekTo(positionMs: Long)
    fun seekTo(windowIndex: Int, positionMs: Long)
    fun addListener(listener: EventListener)
    fun removeListener(listener: EventListener)
    fun release()

    /**
     * No STATE_ENDED (4), unlike ExoPlayer.
     */
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}
