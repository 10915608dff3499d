/*
 * Downloads files over HTTP with one shared OkHttpClient, running one blocking call per download
 * on the IO dispatcher. startDownload names a download by its start time in milliseconds and hands
 * it to transfer. transfer saves the Downloads row, registers the call in runningDownloads and
 * streams the body to disk. pauseAll cancels those calls and records their ids in pausedDownloads;
 * resumeDownload accepts only such ids and runs transfer again with a Range request that extends
 * the file.
 */
package com.alnoren.primebrowser.util

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object Utils {

    private val client = OkHttpClient()

    /**
     * Downloads still running, keyed by the downloadId of their Downloads row. An entry leaves the
     * map when its download ends, whether it finished, failed or its call was cancelled.
     */
    val runningDownloads: MutableMap<String, Call> = ConcurrentHashMap()

    /**
     * Saves url as subDir/fileName inside the download folder that Settings chose
     * (Setting.downloadLocation), on a background thread. The Downloads row, with the page the
     * file came from, is written before the transfer starts.
     */
    fun startDownload(url: String, subDir: String, activity: Context, fileName: String, downloadFrom: String?) {
        val context = activity.applicationContext
        val file = File(File(SharedPrefHelper(context).setting.downloadLocation, subDir), fileName)
        val downloadId = System.currentTimeMillis().toString()
        // GlobalScope and the application context let the download outlive the screen that started
        // it without holding on to that screen.
        GlobalScope.launch(Dispatchers.IO) {
            transfer(context, url, file, downloadId, Downloads(null, downloadFrom, file.path, fileName, downloadId, url))
        }
    }

    /** downloadIds of the downloads that [pauseAll] stopped; [resumeDownload] takes them up again. */
    val pausedDownloads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Cancels every running download; its partial file stays. */
    fun pauseAll() = runningDownloads.forEach { (downloadId, call) ->
        pausedDownloads.add(downloadId)
        call.cancel()
    }

    /** Continues a paused download from the length its file already has. */
    fun resumeDownload(downloads: Downloads, activity: Context) {
        // remove returns false for an id never paused or already resumed, so a repeated resume, or
        // one for an unknown download, does nothing.
        if (!pausedDownloads.remove(downloads.downloadId)) return
        val context = activity.applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            transfer(context, downloads.downloadUrl!!, File(downloads.downloadLocation!!), downloads.downloadId!!, null)
        }
    }

    /** A new download (row given) starts from zero; a resumed one asks for the bytes after its file. */
    private suspend fun transfer(context: Context, url: String, file: File, downloadId: String, row: Downloads?) {
        // For example, a resumed file of 4096 bytes asks for "bytes=4096-". A 206 reply is
        // appended to the file, while a 200 reply rewrites it from the start. A resumed empty file
        // sends no header, and a new download overwrites any file at its path.
        val from = if (row == null) file.length() else 0L
        try {
            val request = Request.Builder().url(url)
            if (from > 0) request.header("Range", "bytes=$from-")
            val call = client.newCall(request.build())
            // Registered before execute blocks, so pauseAll can cancel the call mid-transfer; the
            // read then throws and lands in the catch below.
            runningDownloads[downloadId] = call
            row?.let { RepoProvider.provideDownloadsRepo(context).insertDownload(it) }
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                file.parentFile?.mkdirs()
                FileOutputStream(file, response.code == 206).use { response.body!!.byteStream().copyTo(it) }
            }
            if (SharedPrefHelper(context).setting.syncToGallery) {
                MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            }
        } catch (e: Exception) {
            Log.e("download", "failed: $url", e)
        } finally {
            runningDownloads.remove(downloadId)
        }
    }
}
