/*
 * Wraps BookmarkDao in one process-wide repository that passes each call straight to the DAO
 * without changes.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData

class BookmarkRepo private constructor(private val bookmarkDao: BookmarkDao) {

    fun getBookMark(): LiveData<List<Bookmark>>{
        return bookmarkDao.getBookMark()
    }

    suspend fun insert(bookmark: Bookmark){
        bookmarkDao.insert(bookmark)
    }

    suspend fun deleteAllBookmark(){
        bookmarkDao.deleteAllBookmark()
    }

    suspend fun delete(bookmark:Bookmark){
        bookmarkDao.delete(bookmark)
    }

    suspend fun delete(siteUrl:String){
        bookmarkDao.delete(siteUrl)
    }

    companion object {

        @Volatile
        private var instance: BookmarkRepo? = null

        /**
         * The first caller's DAO is kept. Later calls return that same repository and ignore the
         * DAO they pass.
         */
        fun getInstance(bookmarkDao: BookmarkDao) =
            instance ?: synchronized(this) {
                instance ?: BookmarkRepo(bookmarkDao).also { instance = it }
            }
    }
}
