/*
 * Keeps one shared download helper with private utilities for picking a free file path, setting up
 * a quiet notification channel, formatting the current time and reading a source from a tag.
 * getInstance() creates the instance once under a lock and keeps the first context it receives.
 */
package com.alnoren.primebrowser.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.isOreoPlus
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DownloadHelper private constructor(private val context: Context) {

    private val NOTIFICATION_CHANNEL = "downloading channel"
    private val NOTIFICATION_ID = 78

    fun startDownload(downloadDetails: DownloadDetails) {
    }

    private fun createDirs(storagePath: String): String {
        var file = File(storagePath)
        val fileName = file.nameWithoutExtension
        val fileExtension = file.extension
        val directory = file.parent

        // Check if the file already exists, and if so, create a new file name by appending a number in brackets
        var i = 1
        // The number always restarts from the original name, so if a.mp4 and a (1).mp4 exist, the
        // result is a (2).mp4.
        while (file.exists()) {
            file = File(directory, "$fileName ($i).$fileExtension")
            i++
        }

        // Create the file
        file.createNewFile()
        return file.path
    }

    private fun createNotificationChannel() {
        if (isOreoPlus()) {
            val name = context.resources.getString(R.string.app_name)
            // Low importance, no lights or vibration.
            NotificationChannel(NOTIFICATION_CHANNEL, name, NotificationManager.IMPORTANCE_LOW).apply {
                enableLights(false)
                enableVibration(false)
                getNotificationManager().createNotificationChannel(this)
            }
        }
    }

    private fun getCompleteReadabletime(): String {
        // Twelve-hour clock with an AM/PM marker, for example 03:07 PM, with the marker text taken
        // from the default locale.
        val dateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val calendar = Calendar.getInstance()
        return dateFormat.format(calendar.time)
    }

    private fun getDownloadFrom(tag: String?) : String? {
        tag?.let {
            // The tag is split on the literal (:-) and the second piece is returned, so x(:-)y
            // gives y; a non-null tag without the separator throws.
            return it.split("(:-)").get(1)
        }
        return null
    }

    private fun getNotificationManager(): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {

        @Volatile
        private var instance: DownloadHelper? = null

        fun getInstance(context: Context): DownloadHelper {
            return instance ?: synchronized(this) {
                instance ?: DownloadHelper(context)
                    .also { instance = it }
            }
        }

    }

}
