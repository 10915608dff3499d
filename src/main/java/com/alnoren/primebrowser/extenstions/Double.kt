/*
 * Formats a byte count as megabytes with two decimals.
 */
package com.alnoren.primebrowser.extenstions

fun Double.getReadableSize(): String {
    // For example, 1572864.0 gives "1.50 MB". The decimal separator follows the default locale.
    return "%.2f MB".format(this / 1024 / 1024)
}
