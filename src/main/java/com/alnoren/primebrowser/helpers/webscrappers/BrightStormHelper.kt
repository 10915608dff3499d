/*
 * Resolves a video URL through the dd.php backend call and builds download details from the
 * numbered Video_N_Url and Video_N_WH fields in the JSON reply. Each pair whose size reads
 * WIDTHxHEIGHT becomes a resolution link. The links are sorted by height, and the result is stored
 * in video. The handler is called only when at least one link was found, and all handling of the
 * reply runs inside riskyCode.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.extenstions.riskyCode
import com.alnoren.primebrowser.models.DownloadDetails
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BrightStormHelper : DownloadHelper() {
    var video: DownloadDetails? = null

    /**
     * Replaces path separators so the title cannot point into another folder.
     */
    private fun fileNameOf(title: String): String =
        title.replace('/', '_').replace('\\', '_')

    fun startParse(
        url: String,
        handler: (DownloadDetails?) -> Unit
    ) {
        interFaceBuilder
            .get("dd.php?videourl=$url")
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable
                ) {
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    riskyCode {
                        // Retrofit returns a null body for an unsuccessful response, which skips
                        // all parsing.
                        val body = response.body()?.string()
                        if (body != null) {
                            // Strips the first and last characters; for example, a reply of length
                            // 10 keeps indices 1 to 8.
                            val jsonText = body
                                .substring(1, body.length - 1)

                            val json = JSONObject(jsonText)
                            val linkList =
                                mutableListOf<DownloadDetails.ResolutionList>()
                            // Fields are numbered from 1. The loop stops at the first missing
                            // Video_N_Url or after 99, so with keys 1, 2 and 4 only 1 and 2 are
                            // read.
                            var i = 1
                            while (i < 100 && json.has("Video_${i}_Url")) {
                                // Cuts anything after the extension, e.g. "clip.mp4?t=5" becomes
                                // "clip.mp4"; a link without ".mp4" is kept whole.
                                val videoLink =
                                    json.getString("Video_${i}_Url")
                                        .let { linkString ->
                                            linkString.replaceAfter(".mp4", "")
                                        }
                                // "1280x720" splits into ["1280", "720"]. A size without "x" gives
                                // null, and that link is skipped.
                                val widthHeight =
                                    json.getString("Video_${i}_WH")
                                        .let {
                                            if (it.contains("x")) it.split(
                                                "x"
                                            ) else null
                                        }
                                widthHeight?.let {
                                    // The second part is the height and the first is the width, so
                                    // 1280x720 gives height 720 and width 1280.
                                    val height =
                                        it[1].toInt()
                                    val width =
                                        it[0].toInt()
                                    linkList.add(
                                        DownloadDetails.ResolutionList(
                                            height,
                                            width,
                                            videoLink, null
                                        )
                                    )
                                }
                                // The counter advances whether or not the link was kept.
                                i++
                            }

                            // When no entry has a usable size, no details are built.
                            if (linkList.isNotEmpty()) {
                                val title =
                                    json["Video_Title"].toString()
                                val image =
                                    json["Video_Image"].toString()

                                // Links are sorted ascending, so heights 720 and 360 are stored as
                                // 360 then 720.
                                this@BrightStormHelper.video =
                                    DownloadDetails(
                                        File(
                                            storagePath,
                                            fileNameOf(title) + ".mp4"
                                        ).path,
                                        0, linkList
                                            .sortedBy { it.height }
                                            .toMutableList(),
                                        image,
                                        url
                                    )
                                handler(this@BrightStormHelper.video)
                            }

                        }

                    }

                }

            })
    }

}
