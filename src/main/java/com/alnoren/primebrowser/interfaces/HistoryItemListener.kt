/*
 * Callbacks receiving a History entry to share, copy link, open in new tab or delete.
 */
package com.alnoren.primebrowser.interfaces

import com.alnoren.primebrowser.db.History

interface HistoryItemListener {
    fun onShare(history: History)
    fun onCopyLink(history: History)
    fun onNewTab(history: History)
    fun onDelete(history: History)
}
