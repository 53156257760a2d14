/*
 * Answers media-session prepare and play requests by looking items up in musicSource and loading
 * them into the ExoPlayer. A media-ID request waits for the source to be ready, finds the matching
 * item, builds a playlist of every item on the same album sorted by track number, prepares the
 * player on it and seeks to the chosen item. One listener at a time, held in metadataListener,
 * publishes that item's metadata to the session. Search requests prepare the player on the search
 * results.
 */
package com.cynera.secure.media.source

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.cynera.secure.helper.extensions.toMediaSource

class SecurePlaybackPreparer(
    private val context: Context,
    private val mediaSession: MediaSessionCompat,
    private val musicSource: MusicSource,
    private val exoPlayer: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer {
    companion object {
        const val TAG = "SecurePlaybackPreparer"
    }

    private var metadataListener: Player.EventListener? = null

    /**
     * Only media-ID and search actions are reported, matching the two handlers below that do work.
     */
    override fun getSupportedPrepareActions() =  PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH

    override fun onPrepare(playWhenReady: Boolean) {
        // No Use
    }

    override fun onPrepareFromMediaId(mediaId: String?, playWhenReady: Boolean, extras: Bundle?) {
        // The lookup runs only once the source is ready; a null mediaId matches only items whose
        // media ID is also null.
        musicSource.whenReady {
            val itemToPlay = musicSource.find { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId }
            if (itemToPlay == null) {
                Log.w(TAG, "Content not found: MediaID=$mediaId")
            } else {
                val playList = buildPlaylist(itemToPlay)
                val mediaSource = playList.toMediaSource(context)
                // The index is a window in the sorted playlist, e.g. album tracks numbered 3, 1, 2
                // with track 2 chosen sort to [1, 2, 3], giving index 1.
                val itemToPlayIndex = itemToPlay.let(playList::indexOf)

                exoPlayer.prepare(mediaSource)
                exoPlayer.seekTo(itemToPlayIndex, 0L)
                exoPlayer.playWhenReady = true

                // The previous item's listener is removed, so only the chosen item is published.
                metadataListener?.let(exoPlayer::removeListener)
                // The listener keeps the chosen item, so the session metadata stays on it on every
                // play or pause change, even after the player moves to other album tracks.
                metadataListener = object: Player.EventListener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        mediaSession.setMetadata(itemToPlay)
                    }
                }.also(exoPlayer::addListener)
            }
        }
    }

    override fun onPrepareFromSearch(query: String?, playWhenReady: Boolean, extras: Bundle?) {
        musicSource.whenReady {
            // A null query becomes an empty string and null extras an empty bundle; empty results
            // leave the player as it was.
            val safeQuery = query ?: ""
            val safeExtras = extras ?: Bundle.EMPTY
            val results = musicSource.search(safeQuery, safeExtras)
            if (results.isNotEmpty()) {
                exoPlayer.prepare(results.toMediaSource(context))
                exoPlayer.playWhenReady = playWhenReady
            }
        }
    }


    override fun onPrepareFromUri(uri: Uri?, playWhenReady: Boolean, extras: Bundle?) {
        // No Use
    }

    override fun onCommand(player: Player?, controlDispatcher: ControlDispatcher?, command: String?, extras: Bundle?, cb: ResultReceiver?): Boolean {
        return false
    }


    /**
     * Missing track numbers read as 0 and sort first, and the stable sort keeps source order for
     * ties.
     */
    private fun buildPlaylist(item: MediaMetadataCompat): List<MediaMetadataCompat> {
        val playList = mutableListOf<MediaMetadataCompat>()
        musicSource.forEach { it ->
            if (it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) == item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))  playList.add(it)
        }
        return  playList
            .sortedBy { it.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) }
    }

}
