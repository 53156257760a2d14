// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): the user agent helper.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.11"
    }
}
