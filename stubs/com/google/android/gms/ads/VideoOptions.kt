// Stand-in for Google Mobile Ads' VideoOptions: the builder calls the app makes, values unused.
package com.google.android.gms.ads

class VideoOptions private constructor() {
    class Builder {
        fun setStartMuted(startMuted: Boolean): Builder = this
        fun build() = VideoOptions()
    }
}
