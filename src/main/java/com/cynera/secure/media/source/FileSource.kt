/*
 * Builds a list of MediaMetadataCompat entries, one for each file in the audio media folder, and
 * exposes it through iteration. Construction sets the state to initializing. load() then runs
 * updateCatalog off the main thread and either stores the result and marks the source initialized,
 * or clears the list and marks it errored. Each file becomes a Media with a randomly chosen cover
 * drawable, which Glide decodes into the album-art bitmap. iterator() returns an empty list until
 * load succeeds.
 */
package com.cynera.secure.media.source

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.cynera.secure.R
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.from
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.models.Media
import java.io.IOException
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileSource(
    private val context: Context
) : AbstractMusicSource() {

    /**
     * Replaced as a whole rather than mutated, so an iterator taken before a reload keeps walking
     * the old list.
     */
    private var catalog: List<MediaMetadataCompat> = emptyList()
    private val glideOptions = RequestOptions()
        .fallback(R.drawable.default_art)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
    private val glide: RequestManager

    init {
        state = STATE_INITIALIZING
        glide = Glide.with(context)
    }

    override fun iterator(): Iterator<MediaMetadataCompat> = catalog.iterator()

    override suspend fun load() {
        // A null here comes only from the IOException branch of the folder listing; an empty
        // folder still yields an empty list and STATE_INITIALIZED.
        updateCatalog()?.let { updatedCatalog ->
            catalog = updatedCatalog
            state = STATE_INITIALIZED
        } ?: run {
            catalog = emptyList()
            state = STATE_ERROR
        }
    }

    /**
     * Reads the audio files from the media folder and builds the corresponding
     * [MediaMetadataCompat] objects.
     */
    private suspend fun updateCatalog(): List<MediaMetadataCompat>? {


        return withContext(Dispatchers.IO) {
            val files =
                try {
                    // A null from listFiles becomes an empty array, so the loop and map below
                    // produce an empty catalog instead of failing.
                    context.getFolderPath(Constants.MediaType.AUDIO).listFiles() ?: emptyArray()
                } catch (ioException: IOException) {
                    return@withContext null
                }

            // Seven entries, so nextInt(7) picks an index from 0 to 6.
            val backgrounds: Array<Int> = arrayOf(
                R.drawable.media_cover_0,
                R.drawable.media_cover_1,
                R.drawable.media_cover_2,
                R.drawable.media_cover_2,
                R.drawable.media_cover_3,
                R.drawable.media_cover_4,
                R.drawable.media_cover_5
            )


            val mediaList = mutableListOf<Media>()
            val random = Random()
            for (i in files.indices) {
                // Drawn independently for each file, so several files can share a cover.
                val randomIndex = random.nextInt(backgrounds.size)
                val file = files[i]
                mediaList.add(
                        Media(
                                i.toString(),
                                Uri.fromFile(file),
                                file.name,
                                file.lastModified(),
                                Constants.MediaType.AUDIO,
                                false,
                                thumbnail = backgrounds[randomIndex]
                        )
                )
                Log.d(TAG, "file name = ${file.name}")
            }
            // get() blocks until Glide finishes decoding a 144 by 144 bitmap, which is why this
            // runs inside withContext(Dispatchers.IO); a decoding exception is not caught here and
            // leaves load.
            mediaList.map { media ->
                val albumArtBitmap = glide.applyDefaultRequestOptions(glideOptions)
                        .asBitmap()
                        .load(media.thumbnail)
                        .submit(NOTIFICATION_LARGE_ICON_SIZE, NOTIFICATION_LARGE_ICON_SIZE)
                        .get()
                MediaMetadataCompat.Builder()
                        .from(context, media)
                        .apply {
                            putBitmap(
                                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                    albumArtBitmap

                            )
                        }
                        .build()
            }.toList()
        }
    }

    companion object {
        /**
         * Width and height in pixels requested for every decoded cover bitmap.
         */
        private const val NOTIFICATION_LARGE_ICON_SIZE = 144 // px
        private const val TAG = "FileSource"
    }

}
