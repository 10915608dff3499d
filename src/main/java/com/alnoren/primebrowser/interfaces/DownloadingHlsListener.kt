/*
 * Pause, resume and remove callbacks, each keyed by an item position.
 */
package com.alnoren.primebrowser.interfaces

interface DownloadingHlsListener {
    fun pauseDownload(position: Int)
    fun resumeDownload(position: Int)

    fun onRemove(position: Int)
}
