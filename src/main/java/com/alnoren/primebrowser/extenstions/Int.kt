/*
 * Formats an Int size by widening it to Double and calling the Double getReadableSize.
 */
package com.alnoren.primebrowser.extenstions

fun Int.getReadableSize(): String = toDouble().getReadableSize()
