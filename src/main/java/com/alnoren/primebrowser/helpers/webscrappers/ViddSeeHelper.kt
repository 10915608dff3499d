/*
 * Scrapes a video page with Jsoup on a new background thread. The API base URL comes from one
 * inline script, and the session token, title and thumbnail come from another. When both the base
 * URL and the token are usable, it fetches the video's source list from that API and keeps the SD
 * and HD links that are not HLS playlists. Sources, file path and thumbnail reach handler as a
 * DownloadDetails, any exception sends null, and handler runs on the worker thread rather than the
 * caller's.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class ViddSeeHelper {
    fun startParse(url: String, handler: (DownloadDetails?) -> Unit) {
        Thread {
            try {

                val doc = Jsoup.connect(url).get()

                val srcs = arrayListOf<DownloadDetails.ResolutionList>()


                // Takes the first script mentioning API_URL and parses the text between its first
                // '{' and last '}'; when no such script exists the base URL is empty.
                val baseUrl = doc.getElementsByTag("script").filter {
                    it.toString().contains("API_URL")
                }.let {
                    if (it.isNotEmpty()) {
                        val json = it[0].toString()
                        JSONObject(json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1))
                            .get("API_URL").toString()
                    } else
                        ""
                }

                val (sessionToken, videoTitle, videoImage) = doc.getElementsByTag("script").filter {
                    it.toString().contains("session_token")
                }.let {

                    if (it.isNotEmpty()) {
                        val json = it[0].toString()
                        val detectedJson = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1)
                        // the script uses an unquoted "data" key, quote it so it parses as JSON;
                        // "data" elsewhere (in a longer name, a quoted key or a value) is left
                        val data = JSONObject(detectedJson.replace(Regex("(?<![\"\\w])data(?=\\s*:)"), "\"data\""))
                        // The session values sit under data.token and data.video, so a missing key
                        // or a value that is not an object there throws and ends in null through
                        // the catch.
                        val dataObj = data["data"] as JSONObject
                        val videoObj = dataObj["video"] as JSONObject
                        Triple(
                            (dataObj["token"] as JSONObject)["session_token"].toString(),
                            videoObj["title"].toString().replace("/", " "),
                            videoObj["thumbnail_url"].toString()
                        )
                    } else
                        Triple("", "", "")
                }


                // The literal text "null" is rejected as well, since toString on a JSON null gives
                // that text; if either check fails no request is made and the handler still gets a
                // DownloadDetails with no sources.
                if (baseUrl.isNotEmpty() && baseUrl!="null") {
                    if (sessionToken.isNotEmpty() && sessionToken!="null") {


                        // The API path uses the last segment of the page URL as the video ID, so a
                        // page URL ending in /abc requests video/abc/sources with the token as a
                        // query parameter.
                        val connection =
                            URL("${baseUrl}video/${url.substringAfterLast("/")}/sources?token=$sessionToken").openConnection()

                        // Lines are joined with no separator, which keeps the JSON valid because
                        // raw line breaks can only appear between tokens.
                        val serverResponse = connection.getInputStream().bufferedReader().readLines()
                            .fold("") { acc, s ->
                                "$acc$s"
                            }

                        // The error check is a plain substring test over the whole joined
                        // response, so the word anywhere in it, even inside a URL or a title,
                        // matches.
                        if (serverResponse.contains("error") || serverResponse.isEmpty())
                            handler.invoke(null)
                        else {
                            val sources = JSONArray(serverResponse)
                            for (i in 0 until sources.length()) {
                                val source = JSONObject(sources[i].toString())
                                if (source.has("url")) {
                                    val sourceUrl = source["url"].toString()
                                    // HLS playlists are skipped, a URL containing .sd. maps to 360
                                    // and one containing .hd. maps to 720, and any other URL is
                                    // dropped.
                                    if (!sourceUrl.contains(".m3u8"))
                                        if (sourceUrl.contains(".sd."))
                                            srcs.add(DownloadDetails.ResolutionList(null, 360, sourceUrl, null))
                                        else if (sourceUrl.contains(".hd."))
                                            srcs.add(DownloadDetails.ResolutionList(null, 720, sourceUrl, null))
                                }
                            }
                        }
                    }
                }

                // Duplicates by width keep their first entry and the list is sorted by ascending
                // width, so an SD link comes before an HD one.
                var video = DownloadDetails(
                    File(storagePath, "$videoTitle.mp4").path,
                    0,
                    srcs.distinctBy { it.width }.sortedBy { it.width }.toMutableList(),
                    videoImage,
                    url
                )

                handler.invoke(video)
            } catch (e: Exception) {
                handler(null)
            }
        }.start()

    }


    /**
     * Read on each access through a new SharedPrefHelper, so a changed download location applies
     * to the next parse.
     */
    private val storagePath: String
        get() = SharedPrefHelper(DownloaderIn.instance).setting.downloadLocation
}
