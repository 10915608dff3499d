/*
 * Room DAO that lists private_folder rows split by the session flag, leaving out rows with isAd
 * set.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrivateFolderDao{

    /**
     * Rows with isVideo true, in ascending id order; Room re-emits the LiveData when the table
     * changes.
     */
    @Query("SELECT * FROM private_folder WHERE session = 1 and isAd = 0 ORDER BY id")
    fun getPrivateVideos(): LiveData<List<PrivateFolder>>

    @Query("SELECT * FROM private_folder WHERE session = 0 and isAd = 0 ORDER BY id")
    fun getPrivateImages(): LiveData<List<PrivateFolder>>

    /**
     * IGNORE skips a row whose id already exists and keeps the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(privateFolder: PrivateFolder)

    @Delete
    suspend fun delete(privateFolder: PrivateFolder)

}
