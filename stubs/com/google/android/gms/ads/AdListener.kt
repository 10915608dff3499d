// Stand-in for Google Mobile Ads' AdListener: only the callbacks the app overrides.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError?) {}
    open fun onAdClosed() {}
}
