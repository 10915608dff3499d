/*
 * Gives ViewModelProvider a DownloadsViewModel backed by the given DownloadsRepo. It never checks
 * modelClass, so it must only be asked for DownloadsViewModel.
 */
package com.alnoren.primebrowser.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.db.DownloadsRepo
import com.alnoren.primebrowser.viewmodels.DownloadsViewModel

class DownloadsViewModelFactory(private val downloadsRepo: DownloadsRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DownloadsViewModel(downloadsRepo) as T
    }
}
