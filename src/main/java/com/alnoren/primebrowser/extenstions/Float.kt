/*
 * Converts a dp value to pixels using the system display density.
 */
package com.alnoren.primebrowser.extenstions

import android.content.res.Resources

fun Float.dpToPx(): Float {
    // The added 0.5 makes a later toInt() round to nearest. For example, 10 dp at density 2 gives
    // 20.5, which truncates to 20.
    return this * Resources.getSystem().displayMetrics.density + 0.5f
}
