// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): a playlist of sources, played in order.
package com.google.android.exoplayer2.source

class ConcatenatingMediaSource(vararg val mediaSources: MediaSource) : MediaSource
