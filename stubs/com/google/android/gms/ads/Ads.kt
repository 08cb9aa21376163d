// Stand-in for Google Mobile Ads (AdListener, AdRequest, InterstitialAd, MobileAds): no ad server is reached.
// An interstitial "loads" at once, and show() ends in the listener's onAdClosed.
package com.google.android.gms.ads

import android.content.Context

open class AdListener {
    open fun onAdClosed() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    /**
     * Not in the Google Mobile Ads InterstitialAd; counts shows for tests.
     */
    var showCount = 0
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        showCount++
        adListener?.onAdClosed()
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, appId: String) {}
}
