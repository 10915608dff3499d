// Stand-in for Google Mobile Ads' banner AdView: a plain empty view; every load ends in onAdLoaded.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        // Unlike the SDK, which throws, this loads with adSize or adUnitId unset.
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }
}
