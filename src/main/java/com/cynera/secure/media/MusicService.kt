/*
 * Serves a media browser whose session is driven by an ExoPlayer through MediaSessionConnector,
 * with a FileSource as its catalogue. onCreate activates the session and publishes its token, then
 * starts loading the source in a main-dispatcher scope. It then wires the player and a
 * SecurePlaybackPreparer that shares the session, the source and the player. Child requests wait
 * on the source being ready, and onDestroy deactivates the session, cancels a load still running
 * and releases the player.
 */
package com.cynera.secure.media

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.cynera.secure.media.source.FileSource
import com.cynera.secure.media.source.SecurePlaybackPreparer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plays the files of the AUDIO folder through a media session that MediaViewActivity's browser
 * connects to.
 */
class MusicService : MediaBrowserServiceCompat() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope lives until
     * onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var musicSource: FileSource
    private lateinit var exoPlayer: SimpleExoPlayer
    private lateinit var mediaSessionConnector: MediaSessionConnector

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, TAG).apply { isActive = true }
        // Browsers connect through this token. It is set in onCreate, which runs before any
        // onGetRoot.
        sessionToken = mediaSession.sessionToken

        musicSource = FileSource(this)
        // The folder is read on the IO dispatcher inside load().
        serviceScope.launch { musicSource.load() }

        exoPlayer = ExoPlayerFactory.newSimpleInstance(this)
        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            setPlayer(exoPlayer)
            setPlaybackPreparer(SecurePlaybackPreparer(this@MusicService, mediaSession, musicSource, exoPlayer))
        }
    }

    /**
     * Every caller gets the root "/"; onLoadChildren never looks at parentId, so any id gets the
     * whole catalogue.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(ROOT_ID, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // whenReady runs the lambda at once and returns true when the source is initialized or has
        // failed; otherwise it queues it and returns false. A failed load sends null.
        val sentNow = musicSource.whenReady { loaded ->
            result.sendResult(if (loaded) musicSource.map {
                MediaBrowserCompat.MediaItem(it.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
            }.toMutableList() else null)
        }
        // A result sent after this method returns must be detached first, or the framework throws
        // when the method returns without a result.
        if (!sentNow) result.detach()
    }

    override fun onDestroy() {
        mediaSession.isActive = false
        mediaSession.release()
        serviceScope.cancel()
        exoPlayer.release()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MusicService"
        private const val ROOT_ID = "/"
    }
}
