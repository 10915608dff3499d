/*
 * Looks up a Dailymotion video's 720 thumbnail URL and title and reports them through a callback.
 * Each call builds a fresh client and Retrofit service, then requests the video id plus a field
 * filter. When the response arrives, its body is parsed as JSON. The handler receives either an
 * error message with two nulls, or a null error with both the URL and the title.
 */
package com.alnoren.primebrowser.objects

import com.alnoren.primebrowser.interfaces.ApiInterface

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiCaller {

    private var dailymotionBaseUrl: String = "https://api.dailymotion.com/video/"
    private val vimeoBaseUrl = "https://player.vimeo.com/video/"
    /**
     * Appended to the video id; for example, id "abc" becomes
     * "abc?fields=thumbnail_720_url,title", resolved against dailymotionBaseUrl.
     */
    private var fields: String = "?fields=thumbnail_720_url,title"


    private fun getHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor()
        // BODY level logs full request and response bodies.
        logging.level = HttpLoggingInterceptor.Level.BODY
        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(logging)
        httpClient.connectTimeout(3, TimeUnit.MINUTES)
        httpClient.readTimeout(3, TimeUnit.MINUTES)
        httpClient.writeTimeout(3, TimeUnit.MINUTES)
        return httpClient.build()
    }

    /**
     * Nothing is cached, so every call constructs a new OkHttpClient and Retrofit instance.
     */
    private fun interFaceBuilder(baseUrl: String): ApiInterface {

        val builder = Retrofit.Builder()
        builder.baseUrl(baseUrl)
        builder.client(getHttpClient())
        builder.addConverterFactory(GsonConverterFactory.create())
        return builder.build().create(ApiInterface::class.java)

    }


    /**
     * The request is enqueued, so this returns at once and the handler runs later with the result.
     */
    fun getDailyData(videoId: String, handler: (error: String?, url: String?, title: String?) -> Unit) {

        interFaceBuilder(dailymotionBaseUrl).get(videoId + fields).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Transport failures pass the throwable's message, which may itself be null.
                handler(t.message, null, null)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // body() is null for non-2xx responses, so an error status ends in the "Could not
                // get data" branch. string() reads the whole body and can only be read once.
                val data = response.body()?.string()

                // The comparison with true covers both a null body and an empty one.
                if (data?.isNotEmpty() == true) {
                    try {
                        val jsonObject = JSONObject(data)
                        // A missing key throws JSONException and a non-string value throws
                        // ClassCastException; both report "Could not get data".
                        val url = jsonObject.get("thumbnail_720_url") as String
                        val title = jsonObject.get("title") as String
                        handler(null, url, title)
                    } catch (e: Exception) {
                        handler("Could not get data", null, null)
                    }
                } else {
                    handler("Could not get data", null, null)
                }
            }

        })
    }

}
