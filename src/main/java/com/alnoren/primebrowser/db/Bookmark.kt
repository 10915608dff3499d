package com.alnoren.primebrowser.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A null id lets Room assign one on insert. Serializable because it travels in a Bundle under
 * "selected_bookmark".
 */
@Entity(tableName = "Bookmarks")
class Bookmark(
    @PrimaryKey(autoGenerate = true)
    var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?
) : Serializable
