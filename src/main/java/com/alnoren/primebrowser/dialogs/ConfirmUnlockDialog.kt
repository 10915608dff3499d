/*
 * Changes both the message and the OK label, so the shared delete layout reads as an unlock
 * prompt.
 */
package com.alnoren.primebrowser.dialogs

import com.alnoren.primebrowser.R

/**
 * Asks before moving private files back to where they came from; OK is reported through
 * setOnDeleteOk.
 */
class ConfirmUnlockDialog : ConfirmDeleteDialog() {
    override fun getMessage(): String = getString(R.string.confirm_unlock_message)

    override fun getOkText(): Int = R.string.confirm_unlock_ok
}
