/*
 * Room access to the downloads table: observe rows with the highest id first, insert or replace,
 * and delete by entity or by file location.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadsDao {


    @Query("select * from downloads Order By id Desc")
    fun getDownloads(): LiveData<List<Downloads>>

    /**
     * Removes every row stored with that location, not just one.
     */
    @Query("Delete from downloads where downloadLocation=:downloadLocation")
    suspend fun deleteDownload(downloadLocation:String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(downloads: Downloads)

    @Delete()
    suspend fun delete(downloads: Downloads)
}
