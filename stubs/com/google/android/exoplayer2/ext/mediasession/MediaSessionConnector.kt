// Replacement for ExoPlayer's media session extension (not served by the registry): joins a media session
// to a player. The session's transport controls go to the player and to the playback preparer, and
// the player's state is published to the session as a PlaybackStateCompat.
package com.google.android.exoplayer2.ext.mediasession

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.Player

class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {

    interface PlaybackPreparer {
        fun getSupportedPrepareActions(): Long
        fun onPrepare(playWhenReady: Boolean)
        fun onPrepareFromMediaId(mediaId: String?, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromSearch(query: String?, playWhenReady: Boolean, extras: Bundle?)
        fun onPrepareFromUri(uri: Uri?, playWhenReady: Boolean, extras: Bundle?)
        fun onCommand(player: Player?, controlDispatcher: ControlDispatcher?, command: String?, extras: Bundle?, cb: ResultReceiver?): Boolean
    }

    private var player: Player? = null
    private var playbackPreparer: PlaybackPreparer? = null
    private val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = invalidateMediaSessionPlaybackState()
    }

    init {
        mediaSession.setCallback(SessionCallback())
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(playerListener)
        this.player = player
        player?.addListener(playerListener)
        invalidateMediaSessionPlaybackState()
    }

    fun setPlaybackPreparer(playbackPreparer: PlaybackPreparer?) {
        this.playbackPreparer = playbackPreparer
        invalidateMediaSessionPlaybackState()
    }

    private fun invalidateMediaSessionPlaybackState() {
        val player = player
        val state = when {
            player == null || player.playbackState == Player.STATE_IDLE -> PlaybackStateCompat.STATE_NONE
            player.playbackState == Player.STATE_BUFFERING -> if (player.playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            player.playWhenReady -> PlaybackStateCompat.STATE_PLAYING
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        // Unlike the library's connector, which also offers stop by default, this stub advertises
        // only play, pause, play-pause and seek, plus the preparer's actions; it has no handler
        // for stop.
        val actions = (playbackPreparer?.getSupportedPrepareActions() ?: 0L) or if (player == null) 0L else
            PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, player?.currentPosition ?: 0L, if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f, SystemClock.elapsedRealtime())
                .build()
        )
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            val player = player ?: return
            if (player.playbackState == Player.STATE_IDLE) playbackPreparer?.onPrepare(true)
            player.playWhenReady = true
        }

        override fun onPause() {
            player?.playWhenReady = false
        }

        override fun onSeekTo(pos: Long) {
            player?.seekTo(pos)
            invalidateMediaSessionPlaybackState()
        }

        override fun onPrepare() {
            playbackPreparer?.onPrepare(false)
        }

        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            playbackPreparer?.onPrepareFromMediaId(mediaId, false, extras)
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            playbackPreparer?.onPrepareFromMediaId(mediaId, true, extras)
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            playbackPreparer?.onPrepareFromSearch(query, false, extras)
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            playbackPreparer?.onPrepareFromSearch(query, true, extras)
        }

        override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
            playbackPreparer?.onPrepareFromUri(uri, false, extras)
        }

        override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
            playbackPreparer?.onPrepareFromUri(uri, true, extras)
        }

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            // This stub passes null as the control dispatcher, unlike the library, which hands a
            // command its own dispatcher.
            playbackPreparer?.onCommand(player, null, command, extras, cb)
        }
    }
}
