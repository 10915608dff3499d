/*
 * Shows History entries from differ.currentList. Each bind sets the title and URL, loads the icon
 * bytes with Glide, and wires a row tap plus a popup that pass the bound entry to a
 * HistoryItemListener. Unlike bookmarks, only four menu ids are acted on: open in new tab, share,
 * copy link and delete.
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
import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.interfaces.HistoryItemListener
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_history.view.*

/**
 * Shows history from differ.currentList. A row tap opens it in a new tab; the more icon offers
 * the other actions.
 */
class HistoryAdapter(private val mContext: Context, val historyItemListener: HistoryItemListener) :
    RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    private val differCallback = object : DiffUtil.ItemCallback<History>() {
        // Always false, so no old row is ever matched: each submitted list is applied as a full
        // removal and reinsertion, and every row is bound again.
        override fun areItemsTheSame(oldItem: History, newItem: History): Boolean {
            return false
        }

        override fun areContentsTheSame(oldItem: History, newItem: History): Boolean {
            return false
        }
    }
    // The differ diffs in the background and then dispatches updates to this adapter on the main
    // thread; until the first submit, currentList is empty and no rows show.
    val differ = AsyncListDiffer(this, differCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(differ.currentList[position])
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class HistoryViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(history: History) {
            view.lblHistoryTitle.text = history.title
            view.lblHistoryUrl.text = history.siteUrl
            // A null or empty icon leaves the image blank.
            Glide.with(mContext).load(history.icon).into(view.imgHistoryIcon)
            view.setOnClickListener {
                historyItemListener.onNewTab(history)
            }
            // A new PopupMenu is built on each tap and anchored to this row's more icon, so it
            // opens beside that row.
            view.imgHistoryMore.setOnClickListener {
                val popupMenu = PopupMenu(mContext, view.imgHistoryMore)
                popupMenu.menuInflater.inflate(R.menu.history_item_menu, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.action_open_new_tab -> historyItemListener.onNewTab(history)
                        R.id.action_share -> historyItemListener.onShare(history)
                        R.id.action_copy_link -> historyItemListener.onCopyLink(history)
                        R.id.action_delete -> historyItemListener.onDelete(history)
                    }
                    // The click is always reported as consumed, whether or not its id was one of
                    // the four handled.
                    return@setOnMenuItemClickListener true
                }
                popupMenu.show()
            }
        }
    }
}
