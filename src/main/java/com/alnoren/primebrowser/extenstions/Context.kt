/*
 * Starts a service from any Context, choosing the start call by platform level.
 */
package com.alnoren.primebrowser.extenstions

import android.content.Context
import android.content.Intent

fun Context.sendIntent(intent: Intent) {
    // When isOreoPlus() holds, the service is started as a foreground service.
    if (isOreoPlus()) {
        startForegroundService(intent)
    } else {
        startService(intent)
    }
}
