/*
 * Lists image file paths from the device's media store, newest first, and from one fixed statuses
 * folder under external storage. getImages() refills and returns the same internal list on every
 * call, so a list obtained earlier changes when it is called again.
 */
package com.alnoren.primebrowser.helpers

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

class ImageHelper(private val context: Context) {

    private val imagePathList = mutableListOf<String>()

    fun getImages(): List<String> {
        imagePathList.clear()

        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )

        cursor?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // The DATA column holds each file's path; a missing column throws.
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    val imagePath = cursor.getString(columnIndex)
                    imagePathList.add(imagePath)
                } while (cursor.moveToNext())
            }
        }

        cursor?.close()
        return imagePathList
    }

    fun getStatusImage() : List<String> {
        val statusImages = mutableListOf<String>()
        val directory = File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses")
        if (!directory.exists()) {
            // The directory does not exist, so we can't retrieve any status images
            return statusImages
        }

        // A null listing also yields an empty list.
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                if (file == null) {
                    continue
                }
                // This is a case-sensitive substring test on the extension, so .jpg matches while
                // .jpeg and .JPG do not.
                if (file.extension.contains("jpg")) {
                    statusImages.add(file.path)
                }
            }
        }
        return statusImages
    }
}
