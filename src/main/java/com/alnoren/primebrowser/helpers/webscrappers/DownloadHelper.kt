/*
 * Base class that gives the scraper helpers a Retrofit ApiInterface, the configured download
 * folder and an integer check.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.ApiInterface
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class DownloadHelper {



    /**
     * Each access builds a new OkHttpClient and Retrofit instance against a fixed base URL with
     * Gson conversion.
     */
    protected val interFaceBuilder: ApiInterface get() {
        val retrofit = Retrofit.Builder()
                .baseUrl("https://www.online-downloader.com/DL/")
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return retrofit.create(ApiInterface::class.java)
    }



    /**
     * Logs full request and response bodies and allows three minutes each for connect, read and
     * write.
     */
    private fun getHttpClient(): OkHttpClient {

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
        client.connectTimeout(3, TimeUnit.MINUTES)
            .readTimeout(3, TimeUnit.MINUTES)
            .writeTimeout(3, TimeUnit.MINUTES)
        return client.build()
    }

    /**
     * Read from settings on every access, so a changed download location applies to the next path
     * built.
     */
    protected val storagePath: String get() {
        return  SharedPrefHelper(DownloaderIn.instance).setting.downloadLocation
    }

    /**
     * Returns true when toInt succeeds, e.g. "720"; "720p" or an out-of-range number throws and
     * gives false.
     */
    protected fun isInt(str: String) : Boolean{
        return try {
            str.toInt()
            true
        }catch (ex: Exception){
            false
        }
    }
}
