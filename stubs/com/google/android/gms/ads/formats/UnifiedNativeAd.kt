// Stand-in for Google Mobile Ads' UnifiedNativeAd: an empty ad, every asset absent.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable

class UnifiedNativeAd {
    val headline: String? = null
    val body: String? = null
    val callToAction: String? = null
    val icon: Image? = null
    val price: String? = null
    val store: String? = null
    val starRating: Double? = null
    val advertiser: String? = null
    val mediaContent: Any? = null

    class Image(val drawable: Drawable?)
}
