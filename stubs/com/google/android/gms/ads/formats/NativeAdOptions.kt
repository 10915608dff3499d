// Stand-in for Google Mobile Ads' NativeAdOptions: the builder calls the app makes, values unused.
package com.google.android.gms.ads.formats

import com.google.android.gms.ads.VideoOptions

class NativeAdOptions private constructor() {
    companion object {
        const val ADCHOICES_TOP_RIGHT = 1
    }

    class Builder {
        fun setAdChoicesPlacement(placement: Int): Builder = this
        fun setVideoOptions(videoOptions: VideoOptions): Builder = this
        fun build() = NativeAdOptions()
    }
}
