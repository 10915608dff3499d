/*
 * Syncs the adapter's selection with a video item's checkbox: it reads the box's current state,
 * adds or removes the entry to match, then notifies the action listener.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import android.view.View
import android.widget.CheckBox

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.PrivateFolder

internal class PrivateVideoSelectClickListener(
    private val rootView: View,
    private val viewHolder: PrivateVideoAdapter.PrivateVideoViewHolder,
    private val privateFolder: PrivateFolder
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val checkbox = rootView.findViewById<CheckBox>(R.id.checkboxSelect)
        // Unlike the open listener, this only reads the box and does not flip it.
        if (checkbox.isChecked) {
            viewHolder.adapter.selectedPrivateFolder.add(privateFolder)
        } else {
            viewHolder.adapter.selectedPrivateFolder.remove(privateFolder)
        }
        viewHolder.adapter.myFilesActionListener.onSelectionChange()
    }
}
