/*
 * Room access to the Bookmarks table: insert, observe with the highest id first, and delete one
 * row, rows by URL, or all rows.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookmarkDao {
    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bookmark: Bookmark)

    @Query("select * from Bookmarks Order By id Desc")
    fun getBookMark(): LiveData<List<Bookmark>>

    @Query("Delete from Bookmarks")
    suspend fun deleteAllBookmark()

    @Delete()
    suspend fun delete(bookmark: Bookmark)

    /**
     * Deletes every row with that exact URL, so duplicates all go.
     */
    @Query("Delete from Bookmarks where siteUrl = :siteUrl")
    suspend fun delete(siteUrl:String)
}
