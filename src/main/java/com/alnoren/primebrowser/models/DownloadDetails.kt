/*
 * Describes one downloadable media item: where to store it, a thumbnail, its source, and a list of
 * resolutions, one of which is chosen by index.
 */
package com.alnoren.primebrowser.models

import java.io.Serializable

class DownloadDetails(
    var storagePath: String?,
    var selectedResolution: Int,
    var resolutionList: List<ResolutionList>,
    var thumbUrl: String?,
    var downloadFrom: String?
) : Serializable {

    fun hasDownload(): Boolean {
        return resolutionList.isNotEmpty()
    }

    /**
     * Check hasDownload first. An empty list, an index outside 0 until size, or a null networkPath
     * makes this getter throw.
     */
    val selectedUrl: String get() {
        return resolutionList[selectedResolution].networkPath!!
    }

    class ResolutionList(var height: Int?, var width: Int?, var networkPath: String?, var size: Int?) : Serializable
}
