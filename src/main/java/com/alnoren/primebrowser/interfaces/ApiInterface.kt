/*
 * Retrofit GET to a URL given per call, returning the raw ResponseBody.
 */
package com.alnoren.primebrowser.interfaces

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiInterface {

    @GET
    fun get(
        @Url url: String?
    ):Call<ResponseBody>



}
