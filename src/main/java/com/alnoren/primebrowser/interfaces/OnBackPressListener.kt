/*
 * A single callback invoked to handle a back press.
 */
package com.alnoren.primebrowser.interfaces

interface OnBackPressListener {
    fun onBackPress()
}
