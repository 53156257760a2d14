// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): the type that command receivers are handed.
package com.google.android.exoplayer2

interface ControlDispatcher
