// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): a player that plays a prepared media source.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.MediaSource

interface ExoPlayer : Player {
    fun prepare(mediaSource: MediaSource)
}
