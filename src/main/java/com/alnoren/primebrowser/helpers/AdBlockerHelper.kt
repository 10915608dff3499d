/*
 * Decides whether a URL's host is a listed ad host and supplies an empty response to serve in its
 * place. The shared instance fills the host list from an asset on a background thread in
 * initialize(); until that finishes, isAd() sees a partial or empty list.
 */
package com.alnoren.primebrowser.helpers

import android.content.Context
import android.webkit.WebResourceResponse
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AdBlockerHelper private constructor(private val context: Context) {

    private val AD_HOSTS_FILE = "ad_host.txt"
    private val AD_HOSTS = mutableListOf<String>()

    fun initialize() {
        Thread {
            AD_HOSTS.addAll(context.assets.open(AD_HOSTS_FILE).bufferedReader().readLines())
        }.start()
    }

    fun isAd(url: String): Boolean {
        return isAdHost(url.toHttpUrlOrNull()?.host)
    }

    // Checks the host and each of its parent domains against the ad host list
    private fun isAdHost(host: String?): Boolean {
        if (host == null) {
            return false
        }

        val index = host.indexOf(".")

        // Only names containing a dot are tested, so ads.example.com checks itself, then
        // example.com, then stops at com with false.
        return index >= 0 && (AD_HOSTS.contains(host) || (index + 1 < host.length) && isAdHost(host.substring(index + 1)))
    }

    fun createEmptyWebResourceResponse(): WebResourceResponse {
        return WebResourceResponse("text/plain", "utf-8", "".byteInputStream())
    }

    companion object {
        @Volatile
        private var instance: AdBlockerHelper? = null

        fun getInstance(context: Context): AdBlockerHelper {
            return instance ?: synchronized(this) {
                instance ?: AdBlockerHelper(context)
                    .also { instance = it }
            }
        }
    }


}
