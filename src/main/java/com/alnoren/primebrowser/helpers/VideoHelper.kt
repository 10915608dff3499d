/*
 * Lists video file paths from the device's media store, newest first, and from one fixed statuses
 * folder under external storage. getVideos() refills and returns the same internal list on every
 * call, so a list obtained earlier changes when it is called again.
 */
package com.alnoren.primebrowser.helpers

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

class VideoHelper(private val context: Context) {

    private val videoPathList = mutableListOf<String>()

    fun getVideos(): List<String> {
        videoPathList.clear()

        val projection = arrayOf(MediaStore.Video.Media.DATA)
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )

        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // The DATA column holds each file's path; a missing column throws.
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    val videoPath = cursor.getString(columnIndex)
                    videoPathList.add(videoPath)
                } while (cursor.moveToNext())
            }
        }

        cursor?.close()
        return videoPathList
    }

    fun getStatusVideo() : List<String> {
        val statusVideos = mutableListOf<String>()
        val directory = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
        if (!directory.exists()) {
            // The directory does not exist, so we can't retrieve any status videos
            return statusVideos
        }

        // A null listing also yields an empty list.
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                if (file == null) {
                    continue
                }
                // This is a case-sensitive substring test on the extension, so .mp4 matches and
                // .MP4 does not.
                if (file.extension.contains("mp4")) {
                    statusVideos.add(file.path)
                }
            }
        }
        return statusVideos
    }
}
