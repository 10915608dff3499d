/*
 * Handles a tap on a video item: outside selection mode it opens the player, and in selection mode
 * it toggles the item's checkbox, mirrors the new state in the adapter's selection and reports the
 * change.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import android.view.View
import android.widget.CheckBox

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.PrivateFolder

import java.io.File

internal class PrivateVideoOpenClickListener(
    private val rootView: View,
    private val videoFile: File,
    private val viewHolder: PrivateVideoAdapter.PrivateVideoViewHolder,
    private val privateFolder: PrivateFolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!viewHolder.adapter.isSelectionMode) {
            // Ad entries are left out of the list handed to the player
            val entries = ArrayList<PrivateFolder>()
            entries.addAll(viewHolder.adapter.privateFolderList)
            val adEntries = entries.filter { it.isAd }
            entries.removeAll(adEntries)

            // For entries A, ad, B with B tapped, this passes B's file path, the storeTo values of
            // A and B, and index 1; a null storeTo becomes an empty string, and indexOf returns -1
            // for an entry absent from the filtered list.
            viewHolder.adapter.myFilesActionListener.onClick(
                videoFile.path,
                entries.map { it.storeTo ?: "" }.toMutableList(),
                entries.indexOf(privateFolder)
            )
        } else {
            val checkbox = rootView.findViewById<CheckBox>(R.id.checkboxSelect)
            checkbox.isChecked = !checkbox.isChecked
            if (checkbox.isChecked) {
                viewHolder.adapter.selectedPrivateFolder.add(privateFolder)
            } else {
                viewHolder.adapter.selectedPrivateFolder.remove(privateFolder)
            }
            viewHolder.adapter.myFilesActionListener.onSelectionChange()
        }
    }
}
