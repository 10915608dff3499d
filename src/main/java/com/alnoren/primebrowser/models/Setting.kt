/*
 * Holds the user's browser preferences with their defaults and turns the chosen search engine name
 * into a query URL prefix. The companion pairs each engine display name with a URL that ends at
 * its query parameter, so a caller appends the encoded search terms. getCurrentEngineUrl reads
 * searchEngine on every call, so changing that field takes effect on the next lookup without other
 * state. The Custom name returns customUrl, and any unmatched name falls back to the Google URL.
 */
package com.alnoren.primebrowser.models

import com.alnoren.primebrowser.objects.Constants

/**
 * A plain mutable holder: a new instance carries the defaults below until its fields are set.
 */
class Setting {

    companion object {
        const val SEARCH_ENGINE_YAHOO = "Yahooo"
        const val SEARCH_ENGINE_YANDEX = "Yandex"
        const val SEARCH_ENGINE_START_PAGE = "Start page"
        const val SEARCH_ENGINE_START_PAGE_MOBILE = "Start page mobile"
        const val SEARCH_ENGINE_NAVER = "Naver"
        const val SEARCH_ENGINE_BAIDU = "Baidu"
        const val SEARCH_ENGINE_BING = "Bing"
        const val SEARCH_ENGINE_ASK = "Ask"
        const val SEARCH_ENGINE_DUCK_DUCK_GO_LITE = "Duck duck go lite"
        const val SEARCH_ENGINE_DUCK_DUCK_GO = "Duck duck go"
        const val SEARCH_ENGINE_GOOGLE = "Google"
        const val SEARCH_ENGINE_CUSTOM = "Custom url"


        //DOES NOT ADD $ AT THE END OF URL
        const val SEARCH_ENGINE_YAHOO_URL = "https://search.yahoo.com/search?p="
        const val SEARCH_ENGINE_YANDEX_URL = "https://yandex.ru/yandsearch?lr=21411&text="
        const val SEARCH_ENGINE_START_PAGE_URL = "https://startpage.com/do/search?language=english&query="
        const val SEARCH_ENGINE_START_PAGE_MOBILE_URL = "https://startpage.com/do/m/mobilesearch?language=english&query="
        const val SEARCH_ENGINE_NAVER_URL = "https://search.naver.com/search.naver?ie=utf8&query="
        const val SEARCH_ENGINE_BAIDU_URL = "https://www.baidu.com/s?wd="
        const val SEARCH_ENGINE_BING_URL = "https://www.bing.com/search?q="
        const val SEARCH_ENGINE_ASK_URL = "http://www.ask.com/web?qsrc=0&o=0&l=dir&q="
        const val SEARCH_ENGINE_DUCK_DUCK_GO_LITE_URL = "https://duckduckgo.com/lite/?&q="
        const val SEARCH_ENGINE_DUCK_DUCK_GO_URL = "https://duckduckgo.com/?q="
        /**
         * Also serves as the fallback for any engine name that getCurrentEngineUrl does not match.
         */
        const val SEARCH_ENGINE_GOOGLE_URL = "https://www.google.com/search?ie=UTF-8&oe=UTF-8&q="

    }

    var isDesktopMode: Boolean = false
    var isDownloadOverWifi: Boolean = false
    /**
     * The lookup compares strings exactly and case-sensitively, so a stored "bing" does not match
     * SEARCH_ENGINE_BING and resolves to the Google URL.
     */
    var searchEngine: String = SEARCH_ENGINE_GOOGLE
    /**
     * Only read when searchEngine equals SEARCH_ENGINE_CUSTOM.
     */
    var customUrl: String = "https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q="
    /**
     * Holds an engine name, but getCurrentEngineUrl never consults it.
     */
    var searchSuggestion: String = SEARCH_ENGINE_GOOGLE
    /**
     * Taken from Constants.DOWNLOAD_PATH, so it points under external storage.
     */
    var downloadLocation: String = Constants.DOWNLOAD_PATH
    var blockAds: Boolean = true
    var savePassword: Boolean = true
    var languageCode: String = "en"
    var language: String = "English"
    var syncToGallery: Boolean = true

    fun getCurrentEngineUrl(): String {
        when (searchEngine) {
            SEARCH_ENGINE_YAHOO -> {
                return SEARCH_ENGINE_YAHOO_URL
            }

            SEARCH_ENGINE_YANDEX -> {
                return SEARCH_ENGINE_YANDEX_URL
            }

            SEARCH_ENGINE_START_PAGE_MOBILE -> {
                return SEARCH_ENGINE_START_PAGE_MOBILE_URL
            }

            SEARCH_ENGINE_DUCK_DUCK_GO -> {
                return SEARCH_ENGINE_DUCK_DUCK_GO_URL
            }

            SEARCH_ENGINE_DUCK_DUCK_GO_LITE -> {
                return SEARCH_ENGINE_DUCK_DUCK_GO_LITE_URL
            }

            SEARCH_ENGINE_ASK -> {
                return SEARCH_ENGINE_ASK_URL
            }

            SEARCH_ENGINE_BING -> {
                return SEARCH_ENGINE_BING_URL
            }

            SEARCH_ENGINE_BAIDU -> {
                return SEARCH_ENGINE_BAIDU_URL
            }

            SEARCH_ENGINE_NAVER -> {
                return SEARCH_ENGINE_NAVER_URL
            }
            SEARCH_ENGINE_START_PAGE -> {
                return SEARCH_ENGINE_START_PAGE_URL
            }
            // Returned as stored, with no check on its form.
            SEARCH_ENGINE_CUSTOM -> {
                return customUrl
            }
            else -> {
                // Reached for "Google", for an empty string and for any other unlisted name.
                return SEARCH_ENGINE_GOOGLE_URL
            }
        }
    }
}
