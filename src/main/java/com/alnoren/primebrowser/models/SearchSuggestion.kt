/*
 * Carries one search suggestion row made of optional icon bytes, a URL and a title.
 */
package com.alnoren.primebrowser.models

data class SearchSuggestion(val icon: ByteArray?, val url:String, val title: String)
