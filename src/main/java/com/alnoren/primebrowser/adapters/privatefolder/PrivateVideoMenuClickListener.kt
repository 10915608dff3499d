/*
 * Opens the view holder's video popup menu when the item's menu view is clicked, and all menu
 * handling lives in the holder.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import android.view.View

import com.alnoren.primebrowser.db.PrivateFolder

internal class PrivateVideoMenuClickListener(
    private val viewHolder: PrivateVideoAdapter.PrivateVideoViewHolder,
    private val privateFolder: PrivateFolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        viewHolder.showPrivateVideoPopupMenu()
    }
}
