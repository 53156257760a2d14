// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a banner that never loads an ad and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(adRequest: AdRequest) = Unit
}
