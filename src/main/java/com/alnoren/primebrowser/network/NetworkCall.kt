/*
 * Sends POST requests to caller-supplied URLs through a single lazily built Retrofit service. The
 * first getPostResponse call creates network, which builds retrofit, which in turn builds the
 * OkHttp client. Later calls reuse those instances.
 */
package com.alnoren.primebrowser.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.POST
import retrofit2.http.Url

object NetworkCall {

    /**
     * Because both properties are lazy, it does not matter that this one is declared before
     * retrofit.
     */
    private val network: NetworkResponse by lazy {
        retrofit.create(NetworkResponse::class.java)
    }


    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(NetworkData.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(getHttpClient())
            .build()
    }


    private fun getHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor()
        // With level NONE the interceptor is attached but logs nothing.
        logging.level = HttpLoggingInterceptor.Level.NONE
        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(logging)
        // Connect, read and write each wait up to three minutes.
        httpClient.connectTimeout(3, TimeUnit.MINUTES)
        httpClient.readTimeout(3, TimeUnit.MINUTES)
        httpClient.writeTimeout(3, TimeUnit.MINUTES)
        return httpClient.build()
    }

    interface NetworkResponse {
        @POST
        suspend fun getPostResponse(@Url url: String): Response<ResponseBody>
    }

    /**
     * This must run inside a coroutine. A non-2xx status still comes back as a Response, while a
     * transport failure is thrown to the caller.
     */
    suspend fun getPostResponse(url: String): Response<ResponseBody> {
        return network.getPostResponse(url)
    }
}
