// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): where a source's bytes would be read from.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(context: Context, userAgent: String)
