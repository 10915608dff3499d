/*
 * Forwards a long press on a video row to onMoreClick with its adapter position and the file's
 * path.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.view.View
import java.io.File

internal class VideoPlaylistLongClickListener(
    private val videoFile: File,
    private val holder: VideoPlaylistAdapter.VideoPlaylistViewHolder,
    private val videoPath: String
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        holder.adapter.myFilesActionListener.onMoreClick(holder.adapterPosition, videoFile.path)
        // Returning true consumes the long press, so no click follows it.
        return true
    }
}
