/*
 * Reuses the confirm layout and the default OK label, changing only the message to the
 * clear-history question.
 */
package com.alnoren.primebrowser.dialogs

import com.alnoren.primebrowser.R

/**
 * Asks before clearing the whole browsing history; OK is reported through setOnDeleteOk.
 */
class ConfirmDeleteHistoryDialog : ConfirmDeleteDialog() {
    override fun getMessage(): String = getString(R.string.confirm_delete_history_message)
}
