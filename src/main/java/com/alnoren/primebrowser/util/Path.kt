/*
 * Splits a URL string into its protocol, last path segment, extension and host, each recomputed
 * from url on every read, and checks the extension against a list of page extensions.
 */
package com.alnoren.primebrowser.util

import java.util.Locale
import java.util.UUID

class Path(val url: String) {
    companion object {
        val Web_Page_Extensions= arrayListOf<String>(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
    }

    val protocol: String
        get() = when {
            url.lowercase(Locale.US).startsWith("http://") -> "http"
            url.lowercase(Locale.US).startsWith("https://") -> "https"
            else -> ""
        }
    val isHttpProtocol:Boolean
    get() = protocol == "http" || protocol == "https"
    val filename: String
        get() {
            val protocolIndex = url.indexOf("://")
            var path = url.substring(protocolIndex + 3)
            val fixedPath = path.split("?")[0]
            val urls = fixedPath.split("/")
            return if (urls.size < 2) "" else urls[urls.size - 1]
        }
    val filenameOrRandom:String
    get() = filename.ifEmpty { UUID.randomUUID().toString()}

    val extension: String
        get() = filename.split(".").run {
            // Takes the text after the last dot, so "a.tar.GZ" gives "gz"; a name with no dot
            // gives empty.
            if (size < 2) "" else this[this.size - 1].lowercase(
                Locale.US
            )
        }
    val isWebPage:Boolean
    get() = Web_Page_Extensions.contains(extension)

    /**
     * Empty unless the protocol is http or https.
     */
    val host:String
    get() =
        if (isHttpProtocol){
            val protocolIndex = url.indexOf("://")
            val path = url.substring(protocolIndex + 3)
            path.split(*charArrayOf())[0]
                .split(*charArrayOf()).let {
                    it.elementAt(0)
                }
        }else ""

}
