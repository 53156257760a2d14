// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): a single file, named by its uri.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class ProgressiveMediaSource private constructor(uri: Uri, dataSourceFactory: DefaultDataSourceFactory) : MediaSource {
    class Factory(private val dataSourceFactory: DefaultDataSourceFactory) {
        fun createMediaSource(uri: Uri) = ProgressiveMediaSource(uri, dataSourceFactory)
    }
}
