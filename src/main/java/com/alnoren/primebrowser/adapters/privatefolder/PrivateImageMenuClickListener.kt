/*
 * Opens the view holder's image popup menu when the item's menu view is clicked, and all menu
 * handling lives in the holder.
 */
package com.alnoren.primebrowser.adapters.privatefolder

import android.view.View

import com.alnoren.primebrowser.db.PrivateFolder

internal class PrivateImageMenuClickListener(
    private val viewHolder: PrivateImageAdapter.PrivateImageViewHolder,
    private val privateFolder: PrivateFolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        viewHolder.showPrivateImagePopupMenu()
    }


}
