/*
 * Reads an HLS-style manifest line by line on a new thread and joins it, so startParse blocks
 * until parsing ends and then returns the shared resolutionList.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.net.URL

class DailymotionHelper {

    val resolutionList: MutableList<ResolutionList> = ArrayList()

    fun startParse(manifestUrl: String): List<ResolutionList> {

        val thread = Thread(Runnable {
            try {
                val connection = URL(manifestUrl).openConnection()
                connection.inputStream.bufferedReader().forEachLine {line ->
                    if(line.length > 10 && line.startsWith("#")){
                        // Skips past "E=" and the quote after it, so the height runs up to the
                        // next quote; the URL starts five characters after "URI=" and ends at the
                        // next '#'.
                        val sub = line.substring(line.indexOf("E=") + 3)
                        val res = sub.substringBefore("\"")
                        val resInt = res.toInt()
                        val uriStart = sub.indexOf("URI=") + 5
                        val uriEnd = sub.indexOf("#")
                        val streamUrl = sub.substring(uriStart, uriEnd)

                        resolutionList.add(ResolutionList(null, resInt, streamUrl, null))
                    }
                }
            }catch (e: Exception){
                // Any failure, including a non-numeric height, empties the list, so the caller
                // gets an empty result rather than a partial one.
                resolutionList.clear()
            }
        })

        thread.start()

        //Then wait for it to end.
        thread.join()
        return resolutionList
    }
}
