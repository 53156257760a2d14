/*
 * Uri helpers for video. One wraps the Uri in an ExoPlayer progressive media source whose data
 * source sends a user agent built from the app name. The other reads a single frame as a Bitmap
 * through MediaMetadataRetriever.
 */
package com.cynera.secure.helper.extensions

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.cynera.secure.R

fun Uri.createMediaSource(context: Context): ProgressiveMediaSource {
    val dataSourceFactory = DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, context.getString(R.string.app_name))
    )

    return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(this)
}

fun Uri.getThumbnailFromVideo(context: Context): Bitmap? {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        // Opened read-only and closed once the retriever has it; any failure here, including an
        // unreadable Uri, is caught below and yields null.
        context.contentResolver.openFileDescriptor(this, "r", null).use {
            mediaMetadataRetriever.setDataSource(it?.fileDescriptor)
        }
        // Reached only if setDataSource succeeded; the finally block still releases the retriever
        // after this return.
        return mediaMetadataRetriever.frameAtTime
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        mediaMetadataRetriever.release()
    }
    // Only reached after an exception was caught and printed.
    return null
}
