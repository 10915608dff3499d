// Stand-in for Google Mobile Ads' InterstitialAd: every load ends in onAdLoaded, show() closes at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        // No adUnitId check here; the SDK throws without one.
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun show() {
        adListener?.onAdClosed()
    }
}
