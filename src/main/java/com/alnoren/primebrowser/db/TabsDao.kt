package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TabsDao {

    @Query("SELECT * FROM tabs WHERE isPrivate = 0")
    fun getTabs(): LiveData<List<Tabs>>

    @Query("SELECT * FROM tabs WHERE isPrivate = 1")
    fun getPrivateTabs(): LiveData<List<Tabs>>

    /**
     * Returns private and normal tabs together.
     */
    @Query("SELECT * FROM tabs")
    fun getAllTabs(): LiveData<List<Tabs>>

    @Delete
    suspend fun removeTab(tabs: Tabs)

    @Query("DELETE FROM tabs")
    suspend fun deleteAllTab()

    /**
     * Returns the row id; a tab whose id already exists replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tabs: Tabs): Long

}
