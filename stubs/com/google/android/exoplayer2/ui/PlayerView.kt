// Stand-in for ExoPlayer 2.11 (a media player, not rebuilt; not served by the registry): the view that would show the player's video; it only holds the player.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var player: Player? = null
}
