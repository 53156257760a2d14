/*
 * Shows a list of Media items in a RecyclerView, picking one of three row layouts by media type.
 * getItemViewType returns the layout resource id itself, and onCreateViewHolder passes it to
 * MediaViewHolder.create as the layout to inflate. The two callbacks and mustShowDeleteButton are
 * read when a holder is created, so changing them later does not reach holders that already exist.
 * bindTo then sets the checked-state views, sets the row height by type and loads a thumbnail or
 * icon with Glide.
 */
package com.cynera.secure.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.cynera.secure.R
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.getDp
import com.cynera.secure.models.Media

class MediaAdapter : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {

    /**
     * A null list is treated as empty: getItemCount returns 0, so nothing is bound.
     */
    var mediaList: ArrayList<Media>? = null
    var onClick: ((position: Int, view: View) -> Unit)? = null
    var onDeleteButtonClick: ((position: Int) -> Unit)? = null
    /**
     * Read only when holders are created. When true, checked items show a bouncing delete button
     * instead of the checkbox.
     */
    var mustShowDeleteButton: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        return MediaViewHolder.create(parent, viewType, onClick, onDeleteButtonClick, mustShowDeleteButton)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val current = mediaList?.get(position)
        holder.bindTo(current)

    }

    override fun getItemCount(): Int {
        return mediaList?.size ?: 0
    }

    /**
     * The returned view type is a layout id. For example, AUDIO gives item_media_audio, while
     * IMAGE, VIDEO or a null item fall through to item_media.
     */
    override fun getItemViewType(position: Int): Int {
        val current = mediaList?.get(position)
        return when {
            current?.type == Constants.MediaType.AUDIO -> R.layout.item_media_audio

            current?.type == Constants.MediaType.DOCUMENT -> R.layout.item_media_document

            else -> R.layout.item_media
        }
    }

    class MediaViewHolder(itemView: View,
                          private val onClick: ((Int, View) -> Unit)?,
                          private val onDeleteButtonClick: ((Int) -> Unit)?, private val mustShowDeleteButton: Boolean) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each listener is set once per holder. adapterPosition is read at click time, so the
         * callback gets the row's current position rather than the one it was first bound at.
         */
        init {
            itemView.setOnClickListener {
                onClick?.invoke(adapterPosition,itemView)
            }

            // Every layout used here must contain mediaCheckBox and deleteImageButton, or these
            // lookups throw. The checkbox is disabled, so it only displays state and taps fall
            // through to the item's click listener.
            itemView.findViewById<CheckBox>(R.id.mediaCheckBox).isEnabled = false
            itemView.findViewById<ImageButton>(R.id.deleteImageButton).setOnClickListener {
                onDeleteButtonClick?.invoke(adapterPosition)
            }
        }

        /**
         * A null item returns early and leaves whatever the recycled views last showed.
         */
        fun bindTo(current: Media?) {
            if (current == null)
                return
            // Both branches set the visibility of every state view, because a recycled holder may
            // still carry the previous item's checked look.
            if (current.checked) {
                itemView.findViewById<View>(R.id.overlayView).visibility = View.VISIBLE
                if (mustShowDeleteButton) {
                    itemView.findViewById<ImageButton>(R.id.deleteImageButton).visibility = View.VISIBLE
                    itemView.findViewById<CheckBox>(R.id.mediaCheckBox).visibility = View.GONE
                    itemView.findViewById<ImageButton>(R.id.deleteImageButton).startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.bounce_anim))
                } else {
                    itemView.findViewById<CheckBox>(R.id.mediaCheckBox).visibility = View.VISIBLE
                    itemView.findViewById<ImageButton>(R.id.deleteImageButton).visibility = View.GONE
                }
                itemView.findViewById<CheckBox>(R.id.mediaCheckBox).isChecked = true

            } else {
                itemView.findViewById<View>(R.id.overlayView).visibility = View.GONE
                itemView.findViewById<ImageButton>(R.id.deleteImageButton).visibility = View.GONE
                itemView.findViewById<CheckBox>(R.id.mediaCheckBox).visibility = View.GONE
                itemView.findViewById<CheckBox>(R.id.mediaCheckBox).isChecked = false
            }


            // RoundedCorners takes its radius in pixels. The base options are shared by the image,
            // video and audio branches, and each branch adds its own error icon.
            val options = RequestOptions().transform(CenterCrop(), RoundedCorners(24))
            if (current.type == Constants.MediaType.IMAGE) {
                // Alternate item heights by position
                if (this.adapterPosition % 2 == 0){
                    // Positions 0 and 2 get getDp(350), while positions 1 and 3 get getDp(160),
                    // which gives a staggered look.
                    itemView.layoutParams.height = getDp( 350)
                }else{
                    itemView.layoutParams.height = getDp( 160)
                }

                Glide.with(itemView)
                        .load(current.uri)
                        .apply(options.error(R.drawable.ic_image).diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(itemView.findViewById<ImageView>(R.id.mediaImageView))
            } else if (current.type == Constants.MediaType.VIDEO) {
                itemView.layoutParams.height = getDp( 200)
                Glide.with(itemView)
                        .load(current.uri)
                        .apply(options.error(R.drawable.ic_video_library).diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(itemView.findViewById<ImageView>(R.id.mediaImageView))
            }else if (current.type == Constants.MediaType.AUDIO){
                // Audio rows size to their content and keep Glide's default disk caching.
                itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                Glide.with(itemView)
                        .load(current.uri)
                        .apply(options.error(R.drawable.ic_audiotrack))
                        .into(itemView.findViewById<ImageView>(R.id.mediaImageView))

                itemView.findViewById<TextView>(R.id.mediaTitleTextView).text = current.name
            }else if (current.type == Constants.MediaType.DOCUMENT){
                itemView.layoutParams.height = getDp( 50)
                // toFile only accepts file-scheme URIs and throws for anything else. The extension
                // match is case-sensitive, so "report.PDF" gets the generic drive icon.
                if (current.uri.toFile().extension == "pdf")
                Glide.with(itemView)
                        .load(R.drawable.ic_picture_as_pdf)
                        .into(itemView.findViewById<ImageView>(R.id.mediaImageView))
                else
                    Glide.with(itemView)
                            .load(R.drawable.ic_insert_drive)
                            .into(itemView.findViewById<ImageView>(R.id.mediaImageView))

                itemView.findViewById<TextView>(R.id.mediaTitleTextView).text = current.name

            }

        }

        companion object {
            /**
             * layout is the view type from getItemViewType. The view is inflated without attaching
             * to parent, because RecyclerView adds it itself.
             */
            fun create(parent: ViewGroup, layout: Int, onClick: ((Int, View) -> Unit)?, onDeleteButtonClick: ((Int) -> Unit)?, mustShowDeleteButton: Boolean): MediaViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
                return MediaViewHolder(view, onClick, onDeleteButtonClick, mustShowDeleteButton)
            }
        }
    }
}
