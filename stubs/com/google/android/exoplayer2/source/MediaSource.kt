// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): something the player can be prepared with.
package com.google.android.exoplayer2.source

interface MediaSource
