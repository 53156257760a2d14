package com.cynera.secure.helper.extensions

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.cynera.secure.models.Media
import java.util.Date

/**
 * Fills the builder from the media and from what its file holds. The subtitle is the artist, or the
 * file's date; an unknown duration is stored as -1.
 */
fun MediaMetadataCompat.Builder.from(context: Context, media: Media): MediaMetadataCompat.Builder {
    // One retriever per call, released in finally even when reading the file fails.
    val retriever = MediaMetadataRetriever()
    var duration: Long? = null
    var artist: String? = null
    var album: String? = null
    var trackNumber: Long? = null
    try {
        retriever.setDataSource(context, media.uri)
        // A missing or non-numeric duration stays null and is stored as -1.
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
        // Track numbers may be written as "3/12".
        trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)
            ?.substringBefore('/')?.trim()?.toLongOrNull()
    } catch (e: RuntimeException) {
        // An unreadable file is not fatal: the fields read from it stay null, and the item is
        // built from the media alone.
        e.printStackTrace()
    } finally {
        retriever.release()
    }

    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, media.id)
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.name)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist ?: Date(media.date).toString(context))
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, media.uri.toString())
    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration ?: -1L)
    // An unknown album or track number is left out rather than stored as an empty value.
    album?.let { putString(MediaMetadataCompat.METADATA_KEY_ALBUM, it) }
    trackNumber?.let { putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, it) }
    return this
}

/**
 * One playlist source, each item's MEDIA_URI in list order.
 */
fun List<MediaMetadataCompat>.toMediaSource(context: Context): ConcatenatingMediaSource {
    // Every item needs a MEDIA_URI to be parsed; an empty list gives an empty concatenation.
    return ConcatenatingMediaSource(*map {
        Uri.parse(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)).createMediaSource(context)
    }.toTypedArray())
}
