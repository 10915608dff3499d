/*
 * Turns Long values into display text: millisecond durations as clock-style strings, and sizes by
 * widening to Double for getReadableSize.
 */
package com.alnoren.primebrowser.extenstions

import android.annotation.SuppressLint

@SuppressLint("DefaultLocale")
fun Long.getReadableDuration(): String {
    // Input is milliseconds: 3725000 gives "1:02:05" and 65000 gives "01:05". Hours are not
    // wrapped at 24.
    val seconds = this / 1000 % 60
    val minutes = this / 1000 / 60 % 60
    val hours = this / 1000 / 3600
    // From 0 to 3599999 ms there are no hours, and only two-digit minutes and seconds are printed.
    return if (hours > 0)
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    else String.format("%02d:%02d", minutes, seconds)
}

fun Long.getReadableSize(): String = toDouble().getReadableSize()
