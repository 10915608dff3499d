/*
 * Forwards a tap on a video row with its path, the adapter's paths minus ad markers, and the
 * path's index in that list.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.view.View
import com.alnoren.primebrowser.objects.Constants

internal class VideoPlaylistClickListener(
    private val holder: VideoPlaylistAdapter.VideoPlaylistViewHolder,
    private val videoPath: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // ad placeholders are left out of the list handed to the player
        val list = mutableListOf<String>().run {
            addAll(holder.adapter.currentList)
            // For example, [v1, AD, v2] tapped on v2 gives [v1, v2] and index 1; a path missing
            // from the list gives -1.
            removeAll(filter { content -> content == Constants.HERE_IS_AD })
            this
        }
        holder.adapter.myFilesActionListener.onClick(
            videoPath,
            list,
            list.indexOf(videoPath)
        )
    }
}
