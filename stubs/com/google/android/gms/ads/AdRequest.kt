// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a request that no one answers.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
