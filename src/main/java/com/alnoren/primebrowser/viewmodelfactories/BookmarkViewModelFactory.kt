/*
 * Builds BookmarkViewModel around the repo passed in. The requested class is ignored, and the
 * unchecked cast only fails where the caller uses the result.
 */
package com.alnoren.primebrowser.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.db.BookmarkRepo
import com.alnoren.primebrowser.viewmodels.BookmarkViewModel

class BookmarkViewModelFactory(private val bookmarkRepo: BookmarkRepo) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BookmarkViewModel(bookmarkRepo) as T
    }
}
