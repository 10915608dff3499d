/*
 * Room access to History rows: insert or replace, observe with the highest id first, delete one
 * row or clear all rows.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: History)

    @Query("select * from History Order By id Desc")
    fun getHistory(): LiveData<List<History>>

    /**
     * Empties the whole table, and observers of getHistory then get an empty list.
     */
    @Query("Delete from History")
    suspend fun deleteFullHistory()

    @Delete()
    suspend fun delete(history: History)
}
