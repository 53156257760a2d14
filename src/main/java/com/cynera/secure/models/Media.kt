/*
 * Parcelable record of one media entry; checked is a mutable flag and thumbnail defaults to a
 * cover drawable resource.
 */
package com.cynera.secure.models

import android.net.Uri
import android.os.Parcelable

import com.cynera.secure.R
import com.cynera.secure.helper.Constants

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Media(
    val id: String,
    val uri: Uri,
    val name: String,
    val date: Long,
    val type: Constants.MediaType,
    var checked: Boolean = false,
    var thumbnail: Int? = R.drawable.media_cover_0
): Parcelable
