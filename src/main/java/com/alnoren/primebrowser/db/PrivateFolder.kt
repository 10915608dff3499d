/*
 * Room row for the private_folder table; the property isVideo is stored in the column named
 * session, which the DAO filters on.
 */
package com.alnoren.primebrowser.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "private_folder")
class PrivateFolder(
    @PrimaryKey(autoGenerate = true)
    var id: Int?,
    @ColumnInfo(name = "storeTo") var storeTo: String?,
    @ColumnInfo(name = "getFrom") var getFrom: String?,
    @ColumnInfo(name = "session") var isVideo: Boolean,
    var isAd: Boolean = false
)
