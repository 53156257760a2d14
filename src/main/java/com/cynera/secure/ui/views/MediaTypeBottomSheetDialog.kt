/*
 * Shows a full-width panel that lets the user pick one of four media types and reports the choice
 * to a callback. Construction inflates the layout and wires each row's click listener; a tap reads
 * onItemClick at that moment, so the callback can be set after the view is built, and taps do
 * nothing while it is null.
 */
package com.cynera.secure.ui.views

import android.content.Context
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.cynera.secure.R
import com.cynera.secure.helper.Constants

class MediaTypeBottomSheetDialog(context: Context) : FrameLayout(context) {

    init {
        initialComponents()
    }

    private fun initialComponents() {
        // With a null parent the inflated view is not attached, so the addView below is what
        // displays it.
        val mRoot = inflate(context, R.layout.bottom_sheet_dialog_media_type, null)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(mRoot)

        val mImageConstraintLayout = mRoot.findViewById<ConstraintLayout>(R.id.imageConstraintLayout)
        mImageConstraintLayout.setOnClickListener { onItemClick?.invoke(Constants.MediaType.IMAGE) }
        val mMusicConstraintLayout = mRoot.findViewById<ConstraintLayout>(R.id.audioConstraintLayout)
        mMusicConstraintLayout.setOnClickListener { onItemClick?.invoke(Constants.MediaType.AUDIO) }
        val mVideoConstraintLayout = mRoot.findViewById<ConstraintLayout>(R.id.videoConstraintLayout)
        mVideoConstraintLayout.setOnClickListener { onItemClick?.invoke(Constants.MediaType.VIDEO) }
        val mDocumentConstraintLayout = mRoot.findViewById<ConstraintLayout>(R.id.documentConstraintLayout)
        mDocumentConstraintLayout.setOnClickListener { onItemClick?.invoke(Constants.MediaType.DOCUMENT) }
    }

    /**
     * Set by the caller to receive the tapped type.
     */
    var onItemClick: ((type: Constants.MediaType) -> Unit)? = null

}
