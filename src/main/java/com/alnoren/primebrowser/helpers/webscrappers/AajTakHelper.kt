/*
 * Scrapes a video page for its inline player configuration and builds a DownloadDetails offering
 * 360 and 720 renditions. The file is named from the page title and placed in the configured
 * download folder. startParse fetches on a background thread and flattens the jwConfig script into
 * a key/value map. It then derives each rendition URL from the "file2" value and passes the result
 * to the callback.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import org.jsoup.Jsoup

class AajTakHelper {

    /**
     * This field is only ever assigned a non-null value, so on a reused instance it keeps the last
     * successful result.
     */
    private var video: DownloadDetails? = null

    fun startParse(url: String, handler: (DownloadDetails?)-> Unit){

        // Fetches on a new thread, and handler runs on that thread. If the fetch or parsing
        // throws, including on a missing "file2" key, handler gets null.
        thread(start = true){ try {

            Jsoup.connect(url).get().let {document->
                document.getElementsByTag("script").let {scripts->
                    scripts.find { it.toString().contains("jwConfig") }?.let { script->
                        // Flatten the inline jwConfig object into "key:value" pairs
                        script.toString().substringAfterLast("jwConfig = ").substringBeforeLast(";").replace("\\{|\\}|\\[|\\}]".toRegex(), " ")
                            .replace("\"", "")
                            .replace("hlslabels:","")
                            .replace("'", "").split(",")
                            .toMutableList()
                            .fold(mutableMapOf<String,String>()) { mp, str ->
                                mp[str.substringBefore(":").trim()] = str.substringAfter(":").trim()
                                mp
                            }.let {
                                with(mutableListOf<DownloadDetails.ResolutionList>()){
                                    listOf("lowest","low","medium","high","highest").let { qualities->
                                        it["file2"]!!.let { base ->
                                            val title = it["title"]
                                            val image = it["image"]
                                            it.forEach {map->
                                                when{
                                                    // Entries are chosen by value, not by key. When the
                                                    // value names a quality (case is ignored), the
                                                    // entry's key becomes the file suffix.
                                                    map.value.lowercase(Locale.getDefault()) in qualities->{
                                                        // Only "medium" and "highest" produce renditions;
                                                        // the other three names pass the filter but add
                                                        // nothing.
                                                        when(map.value.lowercase(Locale.getDefault())){
                                                            "medium"->{
                                                                this.add(DownloadDetails.ResolutionList(360,null, base.replaceAfterLast("_",map.key+".mp4"), null))
                                                            }
                                                            "highest"->{
                                                                this.add(DownloadDetails.ResolutionList(720,null, base.replaceAfterLast("_",map.key+".mp4"), null))
                                                            }

                                                        }
                                                    }
                                                }
                                            }

                                            // If no rendition matched, video is left unchanged, so
                                            // the handler gets null on a fresh instance and the
                                            // earlier result otherwise. For duplicate heights, the
                                            // entry that comes first in config order is kept, and
                                            // the list is then sorted by ascending height.
                                            if (any()) video = DownloadDetails(
                                                (File(getStoragePath(),"${fileNameOf(title)}.mp4").path),
                                                0,
                                                this.distinctBy { list-> list.height }.sortedBy { list-> list.height }.toMutableList(),
                                                image,
                                                url

                                            )
                                        }
                                    }
                                }

                            }
                    }
                }
            }
           handler(video)

        } catch (e: Exception) { handler(null) } }
    }

    private fun getStoragePath(): String{
        // The location is looked up on each parse through the application instance, since this
        // class holds no context of its own.
        return SharedPrefHelper(context= DownloaderIn.instance).setting.downloadLocation
    }

    /**
     * A null title becomes the literal text "null". Forward and back slashes become underscores so
     * the title cannot add folders; for example, "a/b" gives "a_b".
     */
    private fun fileNameOf(title: String?): String =
        "$title".replace('/', '_').replace('\\', '_')
}
