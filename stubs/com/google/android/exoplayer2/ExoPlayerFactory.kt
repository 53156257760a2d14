// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): creates the player.
package com.google.android.exoplayer2

import android.content.Context

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context) = SimpleExoPlayer()
}
