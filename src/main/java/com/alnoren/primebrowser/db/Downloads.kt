/*
 * Room entity for a download row. id stays null until Room generates it on insert, and isAd
 * defaults to false.
 */
package com.alnoren.primebrowser.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "downloads")
class Downloads(
    @PrimaryKey(autoGenerate = true)
    var id:Int?,
    var downloadFrom:String?,
    var downloadLocation:String?,
    var videoTitle:String?,
    var downloadId:String?,
    var downloadUrl:String?,
    var isAd:Boolean = false):Serializable {

}
