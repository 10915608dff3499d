// Stand-in for Google Mobile Ads' AdSize: only the banner size the app sets.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}
