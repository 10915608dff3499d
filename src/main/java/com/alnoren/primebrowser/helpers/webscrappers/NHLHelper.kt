/*
 * Sends a page URL to the dd.php endpoint through interFaceBuilder and parses the reply in a
 * Retrofit callback. The reply is read as JSON with numbered Video_N_Url and Video_N_WH keys. Each
 * mp4 entry with a WxH size becomes a ResolutionList, and the list is sorted by height and stored
 * in a DownloadDetails with the title and image.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.models.DownloadDetails
import com.alnoren.primebrowser.models.DownloadDetails.ResolutionList
import java.io.File
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NHLHelper : DownloadHelper() {
    private var video :DownloadDetails? = null;

    fun startParse(url: String, handler : (DownloadDetails?)->Unit){

        interFaceBuilder.get("dd.php?videourl="+url).enqueue(object : Callback<ResponseBody>{

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler(null);
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A missing or empty body, a failure or an exception reports null.
                val responseText = response.body()?.string();

                if(!responseText.isNullOrEmpty()){
                    try {
                        // Drops one character from each end, so a reply of length 1 throws here
                        // and ends in the null callback.
                        val text = responseText.substring(1, responseText.length-1);
                        val jsonObj = JSONObject(text);
                        val urlList = mutableListOf<ResolutionList>()
                        var i = 1
                        // Indexes run from 1 upward and stop at the first missing one or after 99.
                        while(i < 100 && jsonObj.has("Video_"+i+"_Url")){
                            val videoUrl = jsonObj.get("Video_"+i+"_Url").toString()
                            // org.json renders a JSON null as the string "null", so those entries
                            // are skipped.
                            if(videoUrl != "null" && videoUrl.contains(".mp4")){
                                val resolution = jsonObj.get("Video_"+i+"_WH").toString();
                                // A value like "flash_a_640x360" is cut after its last underscore
                                // to "640x360". Any other value is used whole.
                                val parts = if(resolution.startsWith("flash_")){
                                    resolution.substringAfterLast("_");
                                }else {
                                    resolution;
                                }
                                if(parts.contains("x")){
                                    val res = parts.split("x").toTypedArray();
                                    // For "640x360", w is 640 and h is 360, and they are passed
                                    // height first. Non-numeric parts throw, and the whole result
                                    // becomes null.
                                    val w = Integer.parseInt(res[0]);
                                    val h = Integer.parseInt(res[1]);
                                    urlList.add(DownloadDetails.ResolutionList(h, w, videoUrl, null));
                                }
                            }
                            i++
                        }

                        // A missing title or image key throws a JSONException, which the catch
                        // turns into a null callback.
                        val title = jsonObj.get("Video_Title").toString()
                        val videoImage = jsonObj.get("Video_Image").toString()
                        val absPath = File(storagePath, "${fileNameOf(title)}.mp4").path
                        video = DownloadDetails(absPath,0, urlList.sortedBy { it.height }.toMutableList(), videoImage, url)
                        video?.also(handler)
                    } catch (e: Exception) {
                        handler(null);
                    }
                } else {
                    handler(null)
                }
            }
        })
    }

    private fun fileNameOf(title: String): String =
            title.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
}
