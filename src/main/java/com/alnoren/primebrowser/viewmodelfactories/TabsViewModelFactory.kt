/*
 * Constructs TabsViewModel on the supplied TabsRepo, ignoring which class ViewModelProvider asks
 * for; the cast to T is unchecked.
 */
package com.alnoren.primebrowser.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.db.TabsRepo
import com.alnoren.primebrowser.viewmodels.TabsViewModel

class TabsViewModelFactory(private val tabsRepo: TabsRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TabsViewModel(tabsRepo) as T
    }
}
