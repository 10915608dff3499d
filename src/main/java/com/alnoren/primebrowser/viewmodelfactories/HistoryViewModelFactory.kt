/*
 * Creates HistoryViewModel on the injected HistoryRepo whatever modelClass says, so a request for
 * another class fails where the result is used.
 */
package com.alnoren.primebrowser.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.db.HistoryRepo
import com.alnoren.primebrowser.viewmodels.HistoryViewModel

class HistoryViewModelFactory(private val historyRepo: HistoryRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return HistoryViewModel(historyRepo) as T
    }
}
