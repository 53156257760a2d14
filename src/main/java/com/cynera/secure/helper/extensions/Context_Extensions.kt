/*
 * Builds a folder path for one media type under the app's external files directory.
 */
package com.cynera.secure.helper.extensions

import android.content.Context
import com.cynera.secure.helper.Constants
import java.io.File

fun Context.getFolderPath(mediaType: Constants.MediaType): File {
    return File(getExternalFilesDir(null)?.path + File.separatorChar + mediaType.name)
}
