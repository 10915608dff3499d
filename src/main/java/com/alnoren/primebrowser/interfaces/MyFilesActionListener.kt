/*
 * Callbacks for a file list: a click passes the tapped path, all paths and its index; selection
 * events take no arguments; per-file actions take the path.
 */
package com.alnoren.primebrowser.interfaces

interface MyFilesActionListener {
    fun onClick(videoPath: String, videoPathList: List<String>, position: Int)
    fun onLongPress()
    fun onSelectionChange()
    fun onMoreClick(position: Int, videoPath: String)
    fun onUnlock(videoPath: String)
    fun onDelete(videoPath: String)
    fun onRename(videoPath: String)
    fun onDownload(videoPath: String)
    fun onShare(videoPath: String)
    fun onMoveToPrivateFolder(videoPath: String)
}
