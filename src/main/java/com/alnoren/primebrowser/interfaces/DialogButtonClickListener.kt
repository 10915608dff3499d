/*
 * Callbacks for a dialog's positive and negative button clicks.
 */
package com.alnoren.primebrowser.interfaces

interface DialogButtonClickListener {
    fun onPositiveButtonClick()
    fun onNegativeButtonClick()
}
