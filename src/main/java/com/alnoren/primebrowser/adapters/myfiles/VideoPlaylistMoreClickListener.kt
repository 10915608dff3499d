/*
 * Forwards a tap to onMoreClick with the row's current adapter position and the path of the file
 * given at construction.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.view.View
import java.io.File

internal class VideoPlaylistMoreClickListener(
    private val videoFile: File,
    private val holder: VideoPlaylistAdapter.VideoPlaylistViewHolder,
    private val videoPath: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.myFilesActionListener.onMoreClick(holder.adapterPosition, videoFile.path)
    }
}
