// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the callbacks of an ad; none is ever called.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() = Unit
    open fun onAdOpened() = Unit
    open fun onAdClosed() = Unit
}
