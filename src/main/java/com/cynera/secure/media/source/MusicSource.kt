package com.cynera.secure.media.source

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import com.cynera.secure.helper.extensions.containsCaseInsensitive

interface MusicSource : Iterable<MediaMetadataCompat> {

    suspend fun load()

    /**
     * Runs the action now when the source is ready, else once it is; the Boolean says whether it
     * loaded without error. Returns whether the action ran now.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean

    fun search(query: String, extras: Bundle): List<MediaMetadataCompat>
}

/**
 * Holds the source's state and runs the waiting actions once it is initialized or has failed.
 */
abstract class AbstractMusicSource : MusicSource {

    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    @State
    var state: Int = STATE_CREATED
        set(value) {
            // The field is set before the listeners run, so a listener that calls whenReady runs
            // at once instead of being queued again.
            field = value
            if (value == STATE_INITIALIZED || value == STATE_ERROR) {
                // Copied and cleared under the lock, then run outside it, so no action runs while
                // the lock is held.
                val listeners = synchronized(onReadyListeners) {
                    onReadyListeners.toList().also { onReadyListeners.clear() }
                }
                listeners.forEach { it(value == STATE_INITIALIZED) }
            }
        }

    override fun whenReady(performAction: (Boolean) -> Unit): Boolean {
        synchronized(onReadyListeners) {
            // The check and the add share the lock with the setter's drain, so an action is either
            // drained later or sees the final state and runs now.
            if (state == STATE_CREATED || state == STATE_INITIALIZING) {
                onReadyListeners += performAction
                return false
            }
        }
        performAction(state == STATE_INITIALIZED)
        return true
    }

    /**
     * Only titles are matched, over every loaded item.
     */
    override fun search(query: String, extras: Bundle): List<MediaMetadataCompat> =
        filter { it.getString(MediaMetadataCompat.METADATA_KEY_TITLE).containsCaseInsensitive(query) }
}
