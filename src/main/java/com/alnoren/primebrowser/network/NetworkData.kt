/*
 * Gives the backend base URL, which the primebrowser.backend system property can override, and
 * endpoint names relative to it.
 */
package com.alnoren.primebrowser.network

object NetworkData {
    val BASE_URL: String = System.getProperty("primebrowser.backend", "https://backend.example/downloader/api/")
    const val AD_SETTING = "get_ads.php"
    const val APP_PROMOTION= "get_offer_list.php"
}
