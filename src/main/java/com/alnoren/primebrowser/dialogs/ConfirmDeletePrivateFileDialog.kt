/*
 * Keeps the parent's OK label and ignores the path argument, replacing the message with one fixed
 * question.
 */
package com.alnoren.primebrowser.dialogs

import com.alnoren.primebrowser.R

/**
 * Asks before deleting the selected files for good; OK is reported through setOnDeleteOk.
 */
class ConfirmDeletePrivateFileDialog : ConfirmDeleteDialog() {
    override fun getMessage(): String = getString(R.string.confirm_delete_private_message)
}
