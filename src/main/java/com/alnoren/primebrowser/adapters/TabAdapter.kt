/*
 * Shows open browser tabs in a RecyclerView, taking rows from differ's current list, which
 * AsyncListDiffer replaces after diffing a submitted list off the main thread. Each row shows the
 * tab's title and image file, marks the tab matching the stored current tab id, and sends clicks
 * and close taps to onTabActionListener.
 */
package com.alnoren.primebrowser.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.TabActionListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_tabs.view.*
import java.io.File

class TabAdapter(private val mContext : Context,val onTabActionListener: TabActionListener) : RecyclerView.Adapter<TabAdapter.TabViewHolder>() {

    /**
     * Neither check ever returns true, so every submitted list is treated as new: all old rows are
     * removed and new ones inserted.
     */
    private val differCallback = object : DiffUtil.ItemCallback<Tabs>() {
        override fun areItemsTheSame(oldItem: Tabs, newItem: Tabs): Boolean {
            return false
        }

        override fun areContentsTheSame(oldItem: Tabs, newItem: Tabs): Boolean {
            return false
        }

    }
    val differ = AsyncListDiffer(this, differCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_tabs,null,false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val item = differ.currentList[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class TabViewHolder(private val view : View) : RecyclerView.ViewHolder(view) {
        fun bind(tabs: Tabs)
        {
            tabs.apply {
                view.lblTabName.text = title
                view.imgClose.setOnClickListener {
                    // Passes both the current position and the tab itself to the listener.
                    onTabActionListener.onRemove(adapterPosition,this)
                }
                image?.let {
                    // Memory and disk caches are skipped, so the file is decoded again on each
                    // bind and a file rewritten at the same path shows its new contents.
                    Glide.with(mContext)
                        .load(File(it))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(view.imgTabs)
                }
                view.setOnClickListener {
                    onTabActionListener.onClick(adapterPosition,this)
                }



                // The current tab id is read from preferences on every bind; only that tab gets
                // the selected_tab background.
                if(this.id != SharedPrefHelper(mContext).currentTabId)
                {
                    view.relTabMain.background = ContextCompat.getDrawable(mContext,R.drawable.unselected_tab)
                }
                else
                {
                    view.relTabMain.background = ContextCompat.getDrawable(mContext,R.drawable.selected_tab)
                }
            }
        }
    }
}
