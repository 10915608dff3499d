/*
 * Holds small top-level helpers: an API-level check, and riskyCode, which catches only Exception,
 * so Errors such as OutOfMemoryError still propagate.
 */
package com.alnoren.primebrowser.extenstions

import android.os.Build

/**
 * Notification channels and startForegroundService exist only from API 26 / Android O.
 */
fun isOreoPlus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * Runs block and swallows any exception it throws, after printing it.
 */
fun riskyCode(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
