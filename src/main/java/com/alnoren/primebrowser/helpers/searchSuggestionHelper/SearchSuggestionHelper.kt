/*
 * Fetches autocomplete suggestions for a keyword from the search provider named in the user's
 * settings, and turns each phrase into a SearchSuggestion. Each title is the localized label plus
 * the quoted phrase, and each url is the bare phrase. A single shared instance from getInstance
 * owns the result list: suggestSearch clears it, dispatches on the setting, and returns it. Google
 * replies are parsed as XML and appended to the cleared list, while the three JSON providers
 * replace the list with a new one. Every request blocks the calling thread until the whole
 * response has been read.
 */
package com.alnoren.primebrowser.helpers.searchSuggestionHelper

import android.content.Context
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.SearchSuggestion
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The constructor is private, so instances come only from getInstance. The context passed on that
 * first call stays with the shared instance, and contexts passed later are ignored.
 */
class SearchSuggestionHelper private constructor(
    private val context: Context
) {

    private var searchSuggestionList: MutableList<SearchSuggestion> = mutableListOf()
    private var sharedPrefHelper = SharedPrefHelper(context)
    /**
     * Resolved once at construction, so the label keeps the language that was in effect when the
     * instance was created.
     */
    private val searchSubtitle = context.getString(R.string.suggestion)

    /**
     * Returns the helper's own list, which the next call may clear or replace, so a kept result
     * can change or go stale. The keyword is sent URL-encoded.
     */
    fun suggestSearch(keyword: String): List<SearchSuggestion>{
        this.searchSuggestionList.clear()
        // An unrecognised setting leaves the list empty, and so does a network or JSON error of
        // the providers other than Google.
        try {
            // The names must match exactly, including case and spaces, and the setting is looked
            // up again on each call.
            when (sharedPrefHelper.setting.searchSuggestion) {
                "Google" -> provideGoogleSuggestion(keyword)
                "Duck duck go" -> provideDuckDuckGoSuggestion(keyword)
                "Baidu" -> provideBaiduSuggestion(keyword)
                "Naver" -> provideNaverSuggestion(keyword)
            }
        } catch (e: Exception) { }
        return this.searchSuggestionList

    }

    private fun provideGoogleSuggestion(keyword: String) {
        // This provider swallows its own errors, and suggestions parsed before a failure are
        // kept. The other providers' errors end in suggestSearch with an empty list.
        try {
            val url = "https://suggestqueries.google.com/complete/search?output=toolbar&hl=en&q=${URLEncoder.encode(keyword, "UTF-8")}"
            val responseBody = URL(url).openConnection()
            val pullParserFactory: XmlPullParserFactory?
            val parser: XmlPullParser?
            pullParserFactory = XmlPullParserFactory.newInstance()
            pullParserFactory.isNamespaceAware = true
            parser = pullParserFactory.newPullParser()
            parser.setInput(InputStreamReader(responseBody.inputStream, Charsets.UTF_8))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Each suggestion element yields one entry, in document order, and all other tags
                // and text are skipped.
                if (XmlPullParser.START_TAG == eventType && "suggestion" == parser.name) {
                    val suggestion = parser.getAttributeValue(null, "data")
                    this.searchSuggestionList.add(
                        SearchSuggestion(
                            null, title = "$searchSubtitle \"$suggestion\"",
                            url = suggestion
                        )
                    )
                }
                // The parser must advance on every pass, whether or not the tag matched, or the
                // loop would keep seeing the same event.
                eventType = parser.next()
            }
        }catch (e: Exception){ }
    }

    private fun provideDuckDuckGoSuggestion(keyword: String) {
        val url = "https://duckduckgo.com/ac/?q=${URLEncoder.encode(keyword, "UTF-8")}"
        val responseBody= URL(url).openConnection().getInputStream().bufferedReader().readText()
        // The reply is read as a top-level array of objects. For example,
        // [{"phrase":"kotlin"},{"phrase":"kotlin list"}] gives two entries with the urls "kotlin"
        // and "kotlin list". If an item is not an object or has no "phrase", an exception is
        // thrown and the list stays empty.
        val jsonArray = JSONArray(responseBody)
        searchSuggestionList = (0 until jsonArray.length())
                                        .map { jsonArray[it] as JSONObject }
                                        .map { it.getString("phrase") }
                                        .map { SearchSuggestion(null, title = "$searchSubtitle \"$it\"", url = it) }
                                        .toMutableList()
    }
    private fun provideBaiduSuggestion(keyword: String) {
        val url = "http://unionsug.baidu.com/su?wd=${URLEncoder.encode(keyword, "UTF-8")}&action=opensearch"
        val responseBody = URL(url).openConnection().getInputStream().bufferedReader().readText()
        // Only the second element of the top-level array is read, and each of its items must be a
        // string.
        val jsonArray= JSONArray(responseBody).getJSONArray(1)
        searchSuggestionList = (0 until jsonArray.length())
            .map { jsonArray[it] as String }
            .map { SearchSuggestion(null, title = "$searchSubtitle \"$it\"", url = it) }
            .toMutableList()
    }
    private fun provideNaverSuggestion(keyword: String) {
        val url = " https://ac.search.naver.com/nx/ac?q=${URLEncoder.encode(keyword, "UTF-8")}&q_enc=UTF-8&st=100&frm=nv&r_format=json&r_enc=UTF-8&r_unicode=0&t_koreng=1&ans=2&run=2&rev=4&con=1"
        val responseBody = URL(url).openConnection().getInputStream().bufferedReader().readText()
        // Suggestions are taken from the first group under "items". Each entry there is itself an
        // array whose first element is the phrase, so a group [["news"],["news today"]] gives
        // "news" and "news today".
        val jsonArray = JSONObject(responseBody).getJSONArray("items")
                                                .getJSONArray(0)
        searchSuggestionList = (0 until jsonArray.length())
            .map { jsonArray[it] as JSONArray }
            .map { it.get(0) as String }
            .map { SearchSuggestion(null, title = "$searchSubtitle \"$it\"", url = it) }
            .toMutableList()
    }

    companion object{
        /**
         * Volatile makes a fully built instance visible to other threads that read it in the
         * unsynchronized first check.
         */
        @Volatile
        private var instance: SearchSuggestionHelper? = null
        fun getInstance(context: Context): SearchSuggestionHelper =
            instance ?: synchronized(this){
                // The instance is checked again inside the lock, so two threads that both pass the
                // first check still build only one instance.
                instance ?: SearchSuggestionHelper(context).also { instance = it }
            }
    }

}
