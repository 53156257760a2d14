package com.cynera.secure.helper

import androidx.recyclerview.widget.DiffUtil
import com.cynera.secure.models.Media

/**
 * Items are the same media when type and uri match; their contents are the same when they are equal.
 */
class MediaDiffCallback(
    private val oldList: List<Media>,
    private val newList: List<Media>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Type and uri alone identify an item, so a change to any other field updates the row in
     * place.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMedia = oldList[oldItemPosition]
        val newMedia = newList[newItemPosition]
        return oldMedia.type == newMedia.type && oldMedia.uri == newMedia.uri
    }

    /**
     * A difference in any field Media compares makes the row rebind.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
