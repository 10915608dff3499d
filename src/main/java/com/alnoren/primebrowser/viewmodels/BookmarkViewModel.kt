/*
 * Exposes the repository's bookmark LiveData and passes insert and delete calls to the repository,
 * each in a coroutine in the ViewModel's scope. Each method returns its Job so callers can wait on
 * or cancel it.
 */
package com.alnoren.primebrowser.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alnoren.primebrowser.db.Bookmark
import com.alnoren.primebrowser.db.BookmarkRepo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BookmarkViewModel(private val bookmarkRepo: BookmarkRepo): ViewModel() {
    val bookMarkList: LiveData<List<Bookmark>> = bookmarkRepo.getBookMark()

    fun deleteAllBookmark(): Job =viewModelScope.launch {
        bookmarkRepo.deleteAllBookmark()
    }
    fun delete(bookmark: Bookmark): Job = viewModelScope.launch {
        bookmarkRepo.delete(bookmark)
    }

    fun insert(bookmark: Bookmark): Job = viewModelScope.launch {
        bookmarkRepo.insert(bookmark)
    }

    /**
     * Overload that deletes by site URL instead of by Bookmark.
     */
    fun delete(siteUrl: String): Job = viewModelScope.launch {
        bookmarkRepo.delete(siteUrl)
    }
}
