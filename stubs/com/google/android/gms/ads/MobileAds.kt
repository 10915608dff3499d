// Stand-in for Google Mobile Ads' MobileAds (not an ad service): initialize does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}
