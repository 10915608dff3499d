// Stand-in for Google Mobile Ads' AdLoader: every load hands an empty UnifiedNativeAd to the listener.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val onLoaded: ((UnifiedNativeAd) -> Unit)?) {

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { onLoaded?.invoke(UnifiedNativeAd()) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: ((UnifiedNativeAd) -> Unit)? = null

        fun forUnifiedNativeAd(listener: (UnifiedNativeAd) -> Unit): Builder {
            onLoaded = listener
            return this
        }

        /**
         * Drops the listener; the SDK calls it on load events, this stub never does.
         */
        fun withAdListener(listener: AdListener): Builder = this
        fun withNativeAdOptions(options: NativeAdOptions): Builder = this
        fun build() = AdLoader(onLoaded)
    }
}
