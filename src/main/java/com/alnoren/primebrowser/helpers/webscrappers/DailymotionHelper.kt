package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.net.URL

class DailymotionHelper {

    val resolutionList: MutableList<ResolutionList> = ArrayList()

    /**
     * Blocks the caller until the manifest is read. The same resolutionList is returned and added
     * to on every call. Any failure clears it, so partial results are never returned.
     */
    fun startParse(manifestUrl: String): List<ResolutionList> {

        val t1 = Thread(Runnable {
            try {
                val url = URL(manifestUrl).openConnection()
                url.inputStream.bufferedReader().forEachLine {line ->
                    if(line.length > 10 && line.startsWith("#")){
                        // The +3 skips E= and the opening quote, so NAME="720",... gives 720.
                        val sub = line.substring(line.indexOf("E=") + 3)
                        val res = sub.substringBefore("\"")
                        val resInt = res.toInt()
                        // The URL starts after URI=" and runs up to the first '#' after it.
                        val sURI = sub.indexOf("URI=") + 5
                        val eURI = sub.indexOf("#")
                        val surl = sub.substring(sURI, eURI)

                        resolutionList.add(ResolutionList(null, resInt, surl, null))
                    }
                }
            }catch (e: Exception){
                resolutionList.clear()
            }
        })

        t1.start()

        //Then wait for it to end.
        t1.join()
        return resolutionList
    }
}
