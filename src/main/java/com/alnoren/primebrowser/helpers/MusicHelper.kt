/*
 * Lists audio file paths from the device's media store, newest first by date added. The internal
 * list is cleared and refilled on every call and that same list is returned, so earlier results
 * change when getMusic() is called again.
 */
package com.alnoren.primebrowser.helpers

import android.content.Context
import android.provider.MediaStore

class MusicHelper(private val context: Context) {

    private val musicPathList = mutableListOf<String>()

    fun getMusic(): List<String> {
        musicPathList.clear()

        val projection = arrayOf(MediaStore.Audio.Media.DATA)
        val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"

        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )

        // A null cursor or an empty result leaves the list empty.
        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                    val musicPath = cursor.getString(columnIndex)
                    musicPathList.add(musicPath)
                } while (cursor.moveToNext())
            }
        }

        cursor?.close()
        return musicPathList
    }
}
