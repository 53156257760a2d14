/*
 * Shows media items in a pager, choosing a layout for each item from its type and binding images,
 * audio album art and button handlers. The adapter keeps its own list, which only setData
 * replaces; setData diffs the old list against the new one and sends item-level updates. Each
 * holder copies the three callback properties when it is created, so they must be set before
 * holders are made. Layout resource IDs serve as view types, so onCreateViewHolder inflates the
 * viewType it is given.
 */
package com.cynera.secure.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.cynera.secure.R
import com.cynera.secure.helper.Constants.MediaType
import com.cynera.secure.helper.MediaDiffCallback
import com.cynera.secure.models.Media

class MediaViewPagerAdapter : RecyclerView.Adapter<MediaViewPagerAdapter.MediaViewPagerViewHolder>() {
    /**
     * Only setData changes this list, so it always matches the notifications sent by DiffUtil.
     */
    private val mediaList = ArrayList<Media>()
    /**
     * Receives the whole item view when an image is tapped.
     */
    var onClick: ((View) -> Unit)? = null
    /**
     * Called on every audio bind with the adapter position and the audio container, so the owner
     * can attach its own controls there.
     */
    var onAudioContainerCreate: ((Int, ConstraintLayout) -> Unit)? = null
    var onAudioMediaButtonClick: ((Int) -> Unit)? = null

    class MediaViewPagerViewHolder(
        itemView: View,
        private val onClick: ((View) -> Unit)?,
        private val onAudioMediaButtonClick: ((Int) -> Unit)?,
        private val onAudioContainerCreate: ((Int, ConstraintLayout) -> Unit)?
    ) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * A null media leaves the views untouched, and VIDEO items fall through both branches, so
         * nothing is loaded or wired for them here.
         */
        fun bindTo(media: Media?) {
            media?.let {
                if (it.type == MediaType.IMAGE) {
                    Glide.with(itemView)
                        .load(it.uri)
                        .into(itemView.findViewById<PhotoView>(R.id.mediaImageView))
                    itemView.findViewById<PhotoView>(R.id.mediaImageView).setOnClickListener {
                        onClick?.invoke(itemView)
                    }
                } else if (it.type == MediaType.AUDIO) {
                    Glide.with(itemView)
                        .load(it.thumbnail)
                        .into(itemView.findViewById<ImageView>(R.id.albumArtImageView))
                    itemView.findViewById<ImageButton>(R.id.mediaButton).setOnClickListener {
                        // Read at click time, so it gives the holder's current position, or
                        // RecyclerView.NO_POSITION (-1) if the item has been removed since.
                        onAudioMediaButtonClick?.invoke(adapterPosition)
                    }
                    onAudioContainerCreate?.invoke(adapterPosition,
                        itemView.findViewById<ConstraintLayout>(R.id.audioContainerConstraintLayout))
                }
            }
        }

        companion object {
            fun create(
                parent: ViewGroup,
                layout: Int,
                onClick: ((View) -> Unit)?,
                onMediaButtonClick: ((Int) -> Unit)?,
                onAudioContainerCreate: ((Int, ConstraintLayout) -> Unit)?
            ): MediaViewPagerViewHolder {
                // attachToRoot is false because RecyclerView adds the item view itself.
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                return MediaViewPagerViewHolder(view, onClick = onClick,
                    onAudioMediaButtonClick = onMediaButtonClick,
                    onAudioContainerCreate = onAudioContainerCreate)
            }
        }

    }

    /**
     * viewType holds the layout ID returned by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewPagerViewHolder {
        return MediaViewPagerViewHolder.create(parent, viewType, onClick = onClick,
            onMediaButtonClick = onAudioMediaButtonClick,
            onAudioContainerCreate = onAudioContainerCreate)
    }

    override fun onBindViewHolder(holder: MediaViewPagerViewHolder, position: Int) {
        holder.bindTo(mediaList[position])
    }

    /**
     * A VIDEO item at position 3 gives item_view_pager_video_media, which onCreateViewHolder then
     * inflates; any other type falls back to the image layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            mediaList[position].type == MediaType.IMAGE -> R.layout.item_view_pager_image_media
            mediaList[position].type == MediaType.VIDEO -> R.layout.item_view_pager_video_media
            mediaList[position].type == MediaType.AUDIO -> R.layout.item_view_pager_audio_media
            else -> R.layout.item_view_pager_image_media
        }
    }

    override fun getItemCount(): Int {
        return mediaList.size
    }

    fun setData(newMediaList: List<Media>) {
        // The callback is given this same list object, so the diff must be computed before the
        // list is cleared, or it would compare an empty list.
        val mediaDiffResult =
            DiffUtil.calculateDiff(MediaDiffCallback(mediaList, newMediaList))
        mediaList.clear()
        mediaList.addAll(newMediaList)
        // Updates are sent only after the list is replaced, so the rebinds they trigger read the
        // new items.
        mediaDiffResult.dispatchUpdatesTo(this)
    }
}
