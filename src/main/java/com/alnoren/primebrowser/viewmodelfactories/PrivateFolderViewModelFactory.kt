/*
 * Makes PrivateFolderViewModel from the repo the factory holds. modelClass is never read, so
 * callers must request PrivateFolderViewModel or get a ClassCastException on use.
 */
package com.alnoren.primebrowser.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.db.PrivateFolderRepo
import com.alnoren.primebrowser.viewmodels.PrivateFolderViewModel

class PrivateFolderViewModelFactory(private val privateFolderRepo: PrivateFolderRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PrivateFolderViewModel(privateFolderRepo) as T
    }
}
