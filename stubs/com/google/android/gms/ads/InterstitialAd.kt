// Stand-in for Google Mobile Ads (an ad service, not rebuilt): loadAd never reports a loaded ad.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(adRequest: AdRequest) = Unit

    fun show() = Unit
}
