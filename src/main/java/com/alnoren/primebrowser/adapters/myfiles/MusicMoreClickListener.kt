/*
 * Forwards a tap on the view it is set on to onMoreClick with the row's current adapter position
 * and path.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.view.View

internal class MusicMoreClickListener(
    private val holder: MusicAdapter.MusicViewHolder,
    private val musicPath: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.myFilesActionListener.onMoreClick(holder.adapterPosition, musicPath)
    }
}
