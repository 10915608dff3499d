/*
 * On an image item's long press outside selection mode, records the pressed position, adds the
 * item to the adapter's selection and notifies the action listener.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import android.view.View

import com.alnoren.primebrowser.db.PrivateFolder

internal class PrivateImageLongClickListener(
        private val viewHolder: PrivateImageAdapter.PrivateImageViewHolder,
        private val privateFolder: PrivateFolder
) : View.OnLongClickListener {

        override fun onLongClick(v: View?): Boolean {
            if (!viewHolder.adapter.isSelectionMode) {
                viewHolder.adapter.longPressPosition = viewHolder.adapterPosition
                viewHolder.adapter.selectedPrivateFolder.add(privateFolder)
                viewHolder.adapter.myFilesActionListener.onLongPress()
            }
            // Returning true consumes the press even when nothing changed.
            return true
        }
}
