// Stand-in for Google Mobile Ads' AdError: only the message the app logs.
package com.google.android.gms.ads

open class AdError(val message: String)
