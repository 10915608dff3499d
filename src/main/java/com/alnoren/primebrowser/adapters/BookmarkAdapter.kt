/*
 * Displays Bookmark rows and sends every user action on a row to a BookmarkItemListener. Callers
 * hand new lists to differ.submitList. The differ compares the lists off the main thread and then
 * notifies this adapter. onBindViewHolder and getItemCount both read differ.currentList, so they
 * always agree with the rows on screen. Each bind sets the labels, loads the icon bytes through
 * Glide and attaches fresh listeners that capture that row's bookmark.
 */
package com.alnoren.primebrowser.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.Bookmark
import com.alnoren.primebrowser.interfaces.BookmarkItemListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_bookmark.view.*

/**
 * Shows bookmarks from differ.currentList. A row tap opens it in a new tab; the more icon offers
 * the other actions.
 */
class BookmarkAdapter(private val mContext: Context, val bookmarkItemListener: BookmarkItemListener) :
    RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>() {

    /**
     * Every pair compares as different, so an edited bookmark is redrawn even though the old list
     * holds the same, already changed object.
     */
    private val differCallback = object : DiffUtil.ItemCallback<Bookmark>() {
        // Since this is false, DiffUtil never matches an old row to a new one, so each submit is
        // sent as removal of every old row and insertion of every new one.
        override fun areItemsTheSame(oldItem: Bookmark, newItem: Bookmark): Boolean {
            return false
        }

        override fun areContentsTheSame(oldItem: Bookmark, newItem: Bookmark): Boolean {
            return false
        }
    }
    // Passing this adapter lets the differ send its update calls straight to it; currentList is
    // read-only and changes only through differ.submitList.
    val differ = AsyncListDiffer(this, differCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_bookmark, parent, false)
        return BookmarkViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        holder.bind(differ.currentList[position])
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class BookmarkViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(bookmark: Bookmark) {
            view.lblBookmarkTitle.text = bookmark.title
            view.lblBookmarkUrl.text = bookmark.siteUrl
            // A null or empty icon leaves the image blank.
            Glide.with(mContext).load(bookmark.icon).into(view.imgBookmarkIcon)
            // Listeners are set again on each bind, so a recycled holder always acts on the
            // bookmark it now shows rather than on one bound earlier.
            view.setOnClickListener {
                bookmarkItemListener.onNewTab(bookmark)
            }
            view.imgBookmarkMore.setOnClickListener {
                val popupMenu = PopupMenu(mContext, view.imgBookmarkMore)
                popupMenu.menuInflater.inflate(R.menu.bookmark_item_menu, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.action_open_new_tab -> bookmarkItemListener.onNewTab(bookmark)
                        R.id.action_edit -> bookmarkItemListener.editBookmark(bookmark)
                        R.id.action_share -> bookmarkItemListener.onShare(bookmark)
                        R.id.action_copy_link -> bookmarkItemListener.onCopyLink(bookmark)
                        R.id.action_delete -> bookmarkItemListener.onDelete(bookmark)
                    }
                    // Returning true marks the menu click as handled, even for an id that matches
                    // none of the branches.
                    return@setOnMenuItemClickListener true
                }
                popupMenu.show()
            }
        }
    }
}
