/*
 * Forwards a music row tap with its path, an unfiltered copy of the adapter's list and the row's
 * adapter position.
 */
package com.alnoren.primebrowser.adapters.myfiles

import android.view.View

internal class MusicClickListener(
    private val holder: MusicAdapter.MusicViewHolder,
    private val musicPath: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.myFilesActionListener.onClick(
            musicPath,
            holder.adapter.currentList.toMutableList(),
            holder.adapterPosition
        )
    }
}
