package com.alnoren.primebrowser.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id lets Room assign one on insert.
 */
@Entity(tableName = "History")
class History(
    @PrimaryKey(autoGenerate = true)
    var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?
)
