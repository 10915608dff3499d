/*
 * Room row for the tabs table; isPrivate defaults to false, and the DAO splits tabs into ordinary
 * and private lists by it.
 */
package com.alnoren.primebrowser.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tabs")
data class Tabs(
        @PrimaryKey(autoGenerate = true)
        var id: Int?,
        @ColumnInfo(name = "title") var title: String?,
        @ColumnInfo(name = "image") var image: String?,
        @ColumnInfo(name = "lastPage") var lastPage: String?,
        @ColumnInfo(name = "isPrivate") var isPrivate: Boolean = false
)
