/*
 * Turns what a WebView reports about downloads and loaded resources into DownloadDetails records,
 * each naming a target file in the user's chosen download folder. downloadDetailsFromDownloadStart
 * works synchronously: it maps a download-start MIME type and URL to a record, or to null.
 * fetchMediaFromApi routes a page URL, by host and path, to a site-specific helper that receives
 * the caller's handler. fetchMediaFromUrl inspects each resource URL: it handles a few URL shapes
 * inline and otherwise probes the resource's headers on a new thread before calling the handler.
 * All three build names through getTitle and folders through getStoragePath, and the
 * haveToSearchForVideo flag gates only fetchMediaFromUrl.
 */
package com.alnoren.primebrowser.helpers.webscrappers

import com.alnoren.primebrowser.application.DownloaderIn
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.models.DownloadDetails

import java.io.File
import java.net.URL
import java.net.URLDecoder

import kotlin.concurrent.thread

import org.jsoup.Jsoup

/**
 * Instances hold only the haveToSearchForVideo flag; every site helper is created fresh per call,
 * so one instance can be reused across pages.
 */
class WebScrapper {

    /**
     * True by default; only fetchMediaFromUrl reads it, so turning it off stops resource scanning
     * but leaves the download-start and site-helper paths working.
     */
    var haveToSearchForVideo = true

    /**
     * Builds the download details for a file from its MIME type and URL.
     * @param _url URL of the File need to download
     * @param contentDisposition see [WebView.setDownloadListener]
     * @param mimeType see [WebView.setDownloadListener]
     * @param webViewTitle Title of the webView
     * @param _contentLength see [WebView.setDownloadListener]
     * @return returns The details of the Media, or null if nothing matched.
     */
    fun downloadDetailsFromDownloadStart(
        _url: String?,
        contentDisposition: String?,
        mimeType: String?,
        _contentLength: Long,
        webViewTitle: String,
        webViewUrl: String
    ): DownloadDetails? {
        // Stays null when no branch of the when below matches, and that null is what the caller
        // receives for an unrecognised download.
        var downloadDetails: DownloadDetails? = null
        // Both checks run before any file name is built, so a null MIME type or URL never reaches
        // getTitle or getStoragePath.
        if (mimeType == null)
            return null
        if (_url == null)
            return null


        // A negative length is replaced so the resolution entry always carries a non-negative
        // size; e.g. -1 becomes 5242880, that is 5 × 1024 × 1024 bytes.
        val contentLength = if (_contentLength < 0)
            5242880L//5 MB
        else
            _contentLength
        // Only the first branch whose test passes runs. For example, MIME
        // "application/octet-stream" with a URL ending ".zip" enters the first branch, matches
        // none of its inner cases, and returns null without ever reaching the unsplash or pexels
        // URL checks below.
        when {

            mimeType.contains("application/vnd.android.package-archive") ||
                    mimeType.contains("application/xapk-package-archive") ||
                    mimeType.contains("binary/octet-stream") ||
                    mimeType.contains("application/octet-stream") -> {

                // The inner cases check the URL extension before the MIME type. So a
                // package-archive MIME with a URL containing ".mp3" is saved as .mp3, because the
                // .mp3 test comes first.
                when {

                    // Matches ".apk" anywhere in the URL, ignoring case, so a URL like
                    // ".../file.APK?x=1" is also saved with the .apk extension.
                    _url.contains(".apk", true) -> {
                        val fileName = getTitle(
                            contentDisposition ?: "",
                            webViewTitle
                        )
                        val path = File(getStoragePath(), "$fileName.apk").path
                        downloadDetails = DownloadDetails(
                            path,
                            0, mutableListOf(
                                DownloadDetails.ResolutionList(
                                    null, null, _url,
                                    contentLength.toInt()
                                )
                            ),
                            null, webViewUrl
                        )
                    }

                    _url.contains(".mp3", true) -> {
                        val fileName = getTitle(
                            contentDisposition ?: "",
                            webViewTitle
                        )
                        val path = File(getStoragePath(), "$fileName.mp3").path
                        downloadDetails = DownloadDetails(
                            path,
                            0, mutableListOf(
                                DownloadDetails.ResolutionList(
                                    null, null, _url,
                                    contentLength.toInt()
                                )
                            ),
                            null, webViewUrl
                        )
                    }

                    // Reached only when the URL has neither ".apk" nor ".mp3"; both archive MIME
                    // types get the .apk extension here.
                    mimeType.contains("application/vnd.android.package-archive", true) ||
                            mimeType.contains("application/xapk-package-archive", true) -> {
                        val fileName = getTitle(
                            contentDisposition ?: "",
                            webViewTitle
                        )
                        val path = File(getStoragePath(), "$fileName.apk").path
                        downloadDetails = DownloadDetails(
                            path,
                            0, mutableListOf(
                                DownloadDetails.ResolutionList(
                                    null, null, _url,
                                    contentLength.toInt()
                                )
                            ),
                            null, webViewUrl
                        )
                    }

                    // Unlike the ".apk" and ".mp3" tests above, this one is case-sensitive, so
                    // ".MP4" does not match and the result stays null.
                    _url.contains(".mp4") -> {
                        val fileName = getTitle(
                            contentDisposition ?: "",
                            webViewTitle
                        )
                        val path = File(getStoragePath(), "$fileName.mp4").path
                        downloadDetails = DownloadDetails(
                            path,
                            0, mutableListOf(
                                DownloadDetails.ResolutionList(
                                    null, null, _url,
                                    contentLength.toInt()
                                )
                            ),
                            null, webViewUrl
                        )
                    }
                }
            }

            // Every audio subtype gets .mp3, e.g. "audio/ogg" still produces name.mp3.
            mimeType.contains("audio/") -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                val path = File(getStoragePath(), "$fileName.mp3").path
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )
            }
            // Every video subtype gets .mp4, whatever the container named in the MIME type.
            mimeType.contains("video/") -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                val path = File(getStoragePath(), "$fileName.mp4").path
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )

            }
            // The image MIME type picks the extension below: only exact "image/gif" and
            // "image/png" get their own extensions.
            mimeType.contains("image/") -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                var path = ""
                // Exact equality is used, so "image/webp", "image/jpeg" or a PNG type with
                // parameters attached all fall to .jpg.
                when {
                    mimeType == "image/gif" -> path =
                        File(getStoragePath(), "$fileName.gif").path
                    mimeType == "image/png" -> path =
                        File(getStoragePath(), "$fileName.png").path
                    else -> path =
                        File(getStoragePath(), "$fileName.jpg").path
                }
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )
            }
            // Both the legacy Word types and the OOXML word-processing type are saved with the
            // .doc extension.
            mimeType.contains("application/doc") ||
                    mimeType.contains("application/ms-doc") ||
                    mimeType.contains("application/msword") ||
                    mimeType.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document") -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                val path = File(getStoragePath(), "$fileName.doc").path
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )
            }
            // PDF is the only MIME test in this method that ignores case.
            mimeType.contains("application/pdf", true) -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                val path = File(getStoragePath(), "$fileName.pdf").path
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )
            }
            // This branch and the next test only the URL, so they apply only when the MIME type
            // matched none of the branches above (an image MIME type is handled by the image
            // branch first).
            _url.contains("https://unsplash.com/") && _url.contains("/photos/") &&
                    _url.contains("/download") -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                val path = File(getStoragePath(), "$fileName.jpg").path
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )
            }
            _url.contains("https://www.pexels.com/") && _url.contains("/photo/") &&
                    _url.contains("/download/") -> {
                val fileName =
                    getTitle(contentDisposition ?: "", webViewTitle)
                val path = File(getStoragePath(), "$fileName.jpg").path
                downloadDetails = DownloadDetails(
                    path,
                    0, mutableListOf(
                        DownloadDetails.ResolutionList(
                            null, null, _url,
                            contentLength.toInt()
                        )
                    ),
                    null, webViewUrl
                )
            }
        }
        // Holds either the single record built by the matching branch or null. Each record has one
        // resolution entry carrying the download URL and size, and the page URL as its last
        // argument.
        return downloadDetails
    }

    /**
     * Fetch media to download from Url of the Web Page by handing it to the matching site helper.
     */
    fun fetchMediaFromApi(
        url: String, title: String,
        handler: (
            DownloadDetails?
        ) -> Unit
    ) {

        // The first host test that passes decides the outcome. When the host matches but the path
        // check inside fails, nothing happens and no later branch is tried, so the handler is
        // never called; callers must not wait on it.
        when {
            url.contains("vimeo.com", true) -> VimeoHelper().startParse(
                url,
                handler
            )
            url.contains("twitter.com", true) -> if (url.contains("/status/", true)) TwitterHelper().startParse(url, handler)
            url.contains("myspace.com/", true) -> if (url.contains("/video/", true)) MySpaceHelper().startParse(url, handler)
            url.contains("ted.com/", true) -> if (url.contains("/talks/", true)) TedDownloadHelper().startParse(url, handler)
            url.contains("cnet.com/", true) -> if (url.contains("/videos/", true)) CnetHelper().startParse(url, handler)
            // CNN and ZDNet pages share CNNHelper, but only on video paths; the yahoo.com branch
            // below uses the same helper with no path check, and its host test is case-sensitive.
            url.contains("edition.cnn.com/", true) || url.contains("zdnet.com/", true) ->
                if (url.contains("/videos/", true) || url.contains("/video/", true)) CNNHelper().startParse(url, handler)
            url.contains("yahoo.com") -> CNNHelper().startParse(url, handler)
            url.contains("flickr.com") -> FlickrHelper().startParse(url, handler)
            url.contains("liveleak.com", true) -> if (url.contains("/view", true)) LiveLeakHelper().startParse(url, handler)
            url.contains("nbcnews.com", true) -> NbcNewsHelper().startParse(url, handler)
            url.contains("nytimes.com/", true) || url.contains("viki.com") ->
                if (url.contains("/video/", true) || url.contains("/videos/")) NYTimesHelper().startParse(url, handler)
            url.contains("wittytv.it", true) -> NYTimesHelper().startParse(url, handler)
            url.contains(".veoh.com", true) -> if (url.contains("/watch/", true)) VeohHelper().startParse(url, handler)
            url.contains(".indiatoday.", true) -> if (url.contains("/video/", true)) IndiaTodayHelper().startParse(url, handler)
            url.contains(".timesofindia.", true) -> if (url.contains("/videos/", true) || url.contains("/videoshow/")) TimesOfIndiaHelper().startParse(url, handler)
            url.contains("aajtak.", true) -> if (url.contains("/video/")) AajTakHelper().startParse(url,
                handler
            )
            url.contains("soundcloud.com", true) -> SoundCloudHelper().startParse(
                url,
                handler
            )
            url.contains("mixcloud.com", true) -> SoundCloudHelper().startParse(
                url,
                handler
            )
            url.contains("cbsnews.com", true) -> CbsNewsHelper().startParse(url,
                handler
            )
            // The same host and path conditions are what fetchMediaFromUrl uses to skip resource
            // scanning on Facebook video pages, so those pages go through this helper instead.
            url.contains("facebook.com", true) || url.contains("nicovideo.jp/") -> {
                when {
                    url.contains("/videos/", true) || url.contains("/watch/", true) -> FacebookVideoHelper().startParse(url,
                        handler
                    )
                }
            }
            // Instagram "/p/" pages likewise pair with the early return in fetchMediaFromUrl.
            url.contains("instagram.com", true) -> if (url.contains("/p/", true)) InstagramVideoHelper().startParse(url,
                handler
            )
            url.contains("video.foxnews.com/", true) || url.contains("indianexpress.com/", true) ->
                if (url.contains("/v/", true) || url.contains("/videos/", true)) FoxHelper().startParse(url, handler)
            url.contains("godtube.com/", true) -> if (url.contains("/watch/", true)) GodTubeHelper().startParse(url, handler)
            url.contains(".nhl.com/", true) -> if (url.contains("/video/", true)) NHLHelper().startParse(url, handler)
            // pbs.org video pages are handed to NHLHelper, the same helper as nhl.com.
            url.contains("pbs.org", true) -> if (url.contains("/video/", true)) NHLHelper().startParse(url, handler)
            url.contains("bilibili.com/") -> if (url.contains("/video/", true)) BiliBliHelper().startParse(url, handler)
            url.contains("ok.ru/", true) ->OkRuHelper().startParse(url,
                handler
            )
            url.contains(".pinterest.com", true) -> if (url.contains("/pin/")) PintrestHelper().startParse(url, handler)
            url.contains("viddsee.com", true) -> if (url.contains("/video/", true)) ViddSeeHelper().startParse(url, handler)
            url.contains("aparat.com/", true) -> if (url.contains("/v/", true)) AparatHelper().startParse(url, handler)
            url.contains("giphy.com/", true) -> url.contains("/gifs/", true)
            url.contains("giphy.com/") -> if (url.contains("/gifs/")) GiphyHelper().startParse(url,
                handler
            )
            url.contains("seyredelim.com/", true) -> if (url.contains("/video/", true)) SeyredelimHelper().startParse(url, handler)
            url.contains("coub.com/") -> if (url.contains("/view/")) CoubHelper().startParse(url,
                handler
            )
            url.contains("metacafe.com") -> if (url.contains("/watch/")) MetacafeHelper().startParse(url, handler)
            url.contains("tv.naver.com") || url.contains("video.nationalgeographic.com") || url.contains(
                "imdb.com"
            ) || url.contains("mediasetplay.mediaset.it") || url.contains("vlive.tv") ||
                    url.contains(".cbs.com") || url.contains(".reddit.com") || url.contains("ghanaweb.com") ||
                    url.contains(".daserste.de") || url.contains(".ntv.ru") ||
                    url.contains(".dailymotion.com/") || url.contains(".firstpost.com") -> {
                // these sites are parsed regardless of the path, the others only on video pages
                if (url.contains(".reddit.com") || url.contains(".daserste.de") || url.contains(".firstpost.com"))
                    // Reached for the three hosts named in the condition just above, whatever the
                    // path.
                    NaverHelper().startParse(url, handler)
                else if (url.contains("/v/") || url.contains("/video/") || url.contains("/shows/") ||
                    url.contains("videos.php?")
                )
                    NaverHelper().startParse(url, handler)
            }
            // Requires the URL to end exactly in ".html", so "page.html?ref=x" is not parsed.
            url.contains("standard.co.uk") -> if (url.endsWith(".html")) NaverHelper().startParse(url, handler)
            // These hosts are parsed with no path check at all.
            url.contains("56.com/") || url.contains("tamasha.com") || url.contains("alvideo.net") -> FiftySixHelper().startParse(url, handler)
            url.contains("totalbhakti.com") || url.contains(".businessinsider.") || url.contains(".cinenews.") -> if (url.contains("/video/") || url.contains("/videos/")) TotalBhaktiHelper().startParse(url, handler)
            url.contains("videoman.gr/") -> VideoManHelper().startParse(url, handler)
            url.contains("lovethispic.com") -> if (url.contains("/image/")) LoveThisPicHelper().startParse(url, handler)
            url.contains("dalfak.com") -> if (url.contains("/w/")) DalfakHelper().startParse(url, handler)
            url.contains("ndtv.com") -> if (url.contains("/video/")) NDTVHelper().startParse(url, handler)
            url.contains("pscp.tv") -> if (url.contains("/w/")) PSCPHelper().startParse(url, handler)
            url.contains("wwe.com/") -> if (url.contains("/videos/")) WWEHelper().startParse(url, handler)
            url.contains("showtv.com.tr") -> if (url.contains("/dizi/")) ShowTvHelper().startParse(url, handler)
            url.contains("cnnturk.com/") -> if (url.contains("/video/")) CNNTurkHelper().startParse(url, handler)
            url.contains("smithsonianmag.com") -> if (url.contains("/videos/")) SmithSonianMagHelper().startParse(url, handler)
            url.contains("nbcsports.com") -> if (url.contains("/video/")) NbcSportHelper().startParse(url, handler)
            url.contains("replay.az/") -> if (url.contains("/track/")) ReplayHelper().startParse(url, handler)
            // The three regional sapo video hosts share one helper.
            url.contains("videos.sapo.pt/") || url.contains("videos.sapo.ao/") || url.contains("videos.sapo.mz/") -> VideosSapoHelper().startParse(url, handler)
            url.contains("hearthis.at/") -> HearthisHelper().startParse(url, handler)
            url.contains(".clipyar.com") -> if (url.contains("/video/")) ClipyarHelper().startParse(url, handler)
            url.contains("dumpert.nl") -> if (url.contains("/item/")) DumpertHelper().startParse(url, handler)
            url.contains("worshiphousekids.com/") -> WorshipHouseKidsHelper().startParse(url, handler)
            url.contains("vatim.xyz/") -> VatimHelper().startParse(url, handler)
            url.contains(".r7.com/") -> VideosR7().startParse(url, handler)
            url.contains("mihanvideo.com") -> if (url.contains("/v/")) MihanVideoHelper().startParse(url, handler)
            url.contains("brightstorm.com") -> BrightStormHelper().startParse(url, handler)
            url.contains(".washingtonpost.com") -> if (url.contains("/video/")) WashingtonPostHelper().startParse(url, handler)
            url.contains(".zainab.tv") -> if (url.contains("watch.php")) ZainabHelper().startParse(url, handler)

        }
    }

    /**
     * Fetch Video from Urls that are called by WebView and calls [handler] method when the Media is found.
     * @param _url URL called by the WebView
     * @param webViewUrl URL of the WebView
     * @param _title Title of theWebView
     * @param handler handles the Found MimeType
     *
     * */
    fun fetchMediaFromUrl(
        _url: String?, webViewUrl: String, _title: String,
        handler: (
            DownloadDetails
        ) -> Unit
    ) {
        // A null resource URL gives nothing to inspect, so the method returns before any work.
        _url ?: return
        // When the flag is off, the inline cases below are skipped as well as the network probe.
        if (!haveToSearchForVideo) return
        // Skips the page shapes that fetchMediaFromApi sends to FacebookVideoHelper and
        // InstagramVideoHelper. A Facebook page that is not a video page is still scanned, and the
        // Instagram check runs only when the page is not on facebook.com.
        if (webViewUrl.contains("facebook.com", true)) {
            if (webViewUrl.contains("/videos/", true) || webViewUrl.contains("/watch/", true))
                return
        } else if (webViewUrl.contains("instagram.com", true) && webViewUrl.contains(
                "/p/",
                true
            )
        ) return
        // The decoded copy drives the Instagram test and the network probe. The raw URL is still
        // used for the jwpsrv tests and as the fourth DownloadDetails argument. A decoding failure
        // yields an empty string instead of an exception.
        val url = _url.decodeUrl()
        // Any Instagram resource ends here: those without "_n.mp4" are dropped rather than probed
        // over the network.
        if (url.contains("instagram.", true)) {
            // The resolution entry gets the fixed values 720 and 1280 and a null size, because no
            // request is made.
            if (url.contains("_n.mp4", true)) {
                val list = mutableListOf(
                    DownloadDetails.ResolutionList(
                        720,
                        1280,
                        url, null
                    )
                )
                // The page title is used directly with only separators replaced, without
                // getTitle's timestamp fallback, so an empty title gives a file named ".mp4".
                val path = File(getStoragePath(), "${_title.toFileName()}.mp4").path
                handler.invoke(
                    DownloadDetails(
                        path,
                        0, list.distinct().toMutableList(),
                        _url,
                        webViewUrl
                    )
                )
            }

        } else if (_url.contains("videos-fms.jwpsrv.com/")) {
            // Both substrings must be present, which guarantees the indexOf below finds ".mp4".
            if (_url.contains(".mp4") && _url.contains(".ts")) {
                // Cuts everything after the first ".mp4". For example, ".../abc.mp4/seg-3.ts"
                // becomes ".../abc.mp4", and that trimmed URL is what gets reported.
                val videoUrl = _url.substring(
                    0,
                    _url.indexOf(
                        ".mp4",
                        0
                    ) + ".mp4".length
                )
                val list = mutableListOf(
                    DownloadDetails.ResolutionList(
                        720,
                        1280,
                        videoUrl, null
                    )
                )
                val path = File(getStoragePath(), "${_title.toFileName()}.mp4").path
                handler.invoke(
                    DownloadDetails(
                        path,
                        0, list.distinct().toMutableList(),
                        _url,
                        webViewUrl
                    )
                )
            }
        } else {
            // Each call starts one new thread immediately. The handler is invoked on that thread,
            // not the caller's, so a caller that updates UI must switch threads itself.
            thread(true) {
                try {

                    // Reading the content type below makes URLConnection connect and fetch the
                    // response headers; this is the network probe for every other resource.
                    val urlConnection = URL(url).openConnection()
                    // A missing Content-Type header becomes an empty string, so the contains tests
                    // below fail cleanly instead of throwing.
                    var contentType = urlConnection.contentType
                    if (contentType == null)
                        contentType = ""
                    // The server's Content-Disposition header takes priority for the name; the
                    // page title is the fallback.
                    val fileName =
                        getTitle(urlConnection.getHeaderField("Content-Disposition") ?: "", _title)
                    // URLConnection reports -1 when the length is unknown. Unlike
                    // downloadDetailsFromDownloadStart there is no 5 MB default here, so -1 goes
                    // straight into the resolution entry.
                    val contentLength = urlConnection.contentLength.toLong()
                    // Logs every probed resource with its content type to standard output.
                    println(contentType + "    " + url)


                    // The first matching branch wins, so the order of these tests decides what
                    // each resource becomes.
                    when {
                        // Within generic binary types, the decoded URL decides the extension; a
                        // binary URL matching none of the inner cases produces no callback.
                        contentType.contains("application/vnd.android.package-archive") ||
                                contentType.contains("application/xapk-package-archive") ||
                                contentType.contains("binary/octet-stream") ||
                                contentType.contains("application/octet-stream") -> {

                            when {

                                // A case-sensitive "apk" anywhere in the URL, not only as an
                                // extension, is enough to save the file as .apk.
                                url.contains("apk") -> {
                                    val path = File(getStoragePath(), "$fileName.apk").path
                                    handler.invoke(
                                        DownloadDetails(
                                            path,
                                            0, mutableListOf(
                                                DownloadDetails.ResolutionList(
                                                    null, null, url,
                                                    contentLength.toInt()
                                                )
                                            ),
                                            null, webViewUrl
                                        )
                                    )
                                }

                                url.contains("xapk") -> {
                                    val path = File(getStoragePath(), "$fileName.xapk").path
                                    handler.invoke(
                                        DownloadDetails(
                                            path,
                                            0, mutableListOf(
                                                DownloadDetails.ResolutionList(
                                                    null, null, url,
                                                    contentLength.toInt()
                                                )
                                            ),
                                            null, webViewUrl
                                        )
                                    )
                                }

                                // Binary responses from this host are saved as .mp3.
                                url.contains("bestwap2.in") -> {
                                    val path = File(getStoragePath(), "$fileName.mp3").path
                                    handler.invoke(
                                        DownloadDetails(
                                            path,
                                            0, mutableListOf(
                                                DownloadDetails.ResolutionList(
                                                    null, null, url,
                                                    contentLength.toInt()
                                                )
                                            ),
                                            null, webViewUrl
                                        )
                                    )
                                }
                            }
                        }

                        // Stream segments and playlists stop here without a callback. This keeps
                        // them away from the audio and video branches below: for example,
                        // "video/mp2t" would otherwise match "video/" and be reported as an .mp4
                        // file.
                        contentType.contains("video/mp2t", true) || url.contains(
                            ".ts",
                            true
                        ) ||

                                url.contains("tamasha.com", true) ||
                                url.contains("static-adivery.farakav.com", true) ||

                                url.contains("hw-cdn2.adtng.com", true) ||
                                (url.contains("ok.ru", true) && url.contains("stub.mp4", true)) ||
                                url.contains("m3u8") || url.contains(".m4s")
                        -> {
                            //found streams
                        }

                        // Every audio subtype is saved as .mp3, as in
                        // downloadDetailsFromDownloadStart.
                        contentType.contains("audio/", true) -> {
                            val path = File(getStoragePath(), "$fileName.mp3").path
                            handler.invoke(
                                DownloadDetails(
                                    path,
                                    0, mutableListOf(
                                        DownloadDetails.ResolutionList(
                                            null, null, url,
                                            contentLength.toInt()
                                        )
                                    ),
                                    null, webViewUrl
                                )
                            )
                        }
                        // For video, the page itself is also fetched on this same thread to find a
                        // preview image. If that fetch throws, the outer catch swallows it and the
                        // video is not reported at all.
                        contentType.contains("video/", true) -> {
                            // The page, not the media URL, is downloaded and parsed, with a fixed
                            // desktop browser user-agent string.
                            val doc = Jsoup.connect(webViewUrl).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36").get()
                            // Jsoup's first() returns null when the page has no og:image meta tag.
                            // The resulting exception is caught, so the image falls back to the
                            // media URL itself.
                            val imageUrl: String = try{
                                doc.select("meta[property=og:image]")
                                    .first().attr("content")
                            }catch (e:Exception){
                                url
                            }
                            val path = File(getStoragePath(), "$fileName.mp4").path
                            handler.invoke(
                                DownloadDetails(
                                    path,
                                    0, mutableListOf(
                                        DownloadDetails.ResolutionList(
                                            null, null, url,
                                            contentLength.toInt()
                                        )
                                    ),
                                    imageUrl,
                                    webViewUrl
                                )
                            )
                        }
                        contentType.contains("video/x-matroska", true) -> {
                            val doc = Jsoup.connect(webViewUrl).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.181 Safari/537.36").get()
                            val imageUrl: String = try{
                                doc.select("meta[property=og:image]")
                                    .first().attr("content")
                            }catch (e:Exception){
                                url
                            }
                            val path = File(getStoragePath(), "$fileName.mkv").path
                            handler.invoke(
                                DownloadDetails(
                                    path,
                                    0, mutableListOf(
                                        DownloadDetails.ResolutionList(
                                            null, null, url,
                                            contentLength.toInt()
                                        )
                                    ),
                                    imageUrl, webViewUrl
                                )
                            )
                        }

                        // Both the Word and the OOXML document types get the .doc extension, the
                        // same mapping as in the download-start method.
                        contentType.contains("application/doc") ||
                                contentType.contains("application/ms-doc") ||
                                contentType.contains("application/msword") ||
                                contentType.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document") -> {
                            val path = File(getStoragePath(), "$fileName.doc").path
                            handler.invoke(
                                DownloadDetails(
                                    path,
                                    0, mutableListOf(
                                        DownloadDetails.ResolutionList(
                                            null, null, url,
                                            contentLength.toInt()
                                        )
                                    ),
                                    null, webViewUrl
                                )
                            )
                        }
                        // Unlike the download-start method, this PDF test is case-sensitive.
                        contentType.contains("application/pdf") -> {
                            val path = File(getStoragePath(), "$fileName.pdf").path
                            handler.invoke(
                                DownloadDetails(
                                    path,
                                    0, mutableListOf(
                                        DownloadDetails.ResolutionList(
                                            null, null, url,
                                            contentLength.toInt()
                                        )
                                    ),
                                    null, webViewUrl
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any failure (malformed URL, connection error, page fetch) only prints its
                    // message; the handler is simply never called for that resource.
                    println(e.message)
                }
            }
        }

    }

    /**
     * Returns storage directory path for video download
     */
    private fun getStoragePath(): String {
        // A new SharedPrefHelper is created and the setting re-read on every call, so a changed
        // download location applies to the next path built.
        val prefs = SharedPrefHelper(DownloaderIn.instance)
        return prefs.setting.downloadLocation
    }

    /**
     * Returns Title of the File from ContentDisposition of the File Header Request
     */
    private fun getTitle(contentDisposition: String, _title: String): String {
        // Starts from the page title and replaces it only when a Content-Disposition value is
        // present.
        var fileName = _title
        // An empty disposition, as passed when the header or argument was null, keeps the title.
        if (contentDisposition.isNotEmpty())
            // Example: `attachment; filename="a/report.v2.pdf"` loses its quotes, keeps the text
            // after "filename=", then after the last slash or backslash, then drops the last
            // extension, giving "report.v2". Callers append their own extension. Without
            // "filename=", the whole value is kept.
            fileName =
                contentDisposition.replace("\"", "").substringAfterLast("filename=")
                    .substringAfterLast('/').substringAfterLast('\\')
                    .substringBeforeLast(
                        "."
                    )
        // Needed mainly for the title fallback, since the disposition path has already been cut at
        // its separators.
        fileName = fileName.toFileName()
        // An empty name, e.g. from an empty title, becomes the current time in milliseconds, so
        // the file is never named only by its extension.
        if (fileName.isEmpty())
            fileName = System.currentTimeMillis().toString()

        return fileName
    }

    /** replaces path separators so the name stays a single file name */
    private fun String.toFileName(): String {
        // Only forward and back slashes are replaced; every other character passes through
        // unchanged.
        return replace('/', '_').replace('\\', '_')
    }

    /** decode url */
    private fun String.decodeUrl(): String {
        // Decodes percent-escapes and '+' as UTF-8; any decoding exception yields an empty string
        // instead of propagating.
        return try {
            URLDecoder.decode(this, "UTF-8")
        } catch (e: Exception) {
            ""
        }
    }
}
