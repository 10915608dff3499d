/*
 * Lists plain action labels and reports a tap by row position to an OnItemClickListener, which
 * maps the position back to its own list of actions. Labels arrive through differ.submitList, and
 * both the bind and the count read differ.currentList.
 */
package com.alnoren.primebrowser.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.interfaces.OnItemClickListener
import kotlinx.android.synthetic.main.item_browser_long_press.view.*

/**
 * One row per action label from differ.currentList; a tap reports the row's position.
 */
class BrowserLongPressAdapter(private val mContext: Context, private val onItemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<BrowserLongPressAdapter.BrowserLongPressViewHolder>() {

    // Both checks return false, so every submit replaces all rows, even when a label repeats
    // unchanged.
    private val differCallback = object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            return false
        }

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
            return false
        }
    }
    val differ = AsyncListDiffer(this, differCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowserLongPressViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_browser_long_press, parent, false)
        return BrowserLongPressViewHolder(view)
    }

    override fun onBindViewHolder(holder: BrowserLongPressViewHolder, position: Int) {
        holder.bind(differ.currentList[position])
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class BrowserLongPressViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(action: String) {
            view.lblAction.text = action
            view.setOnClickListener {
                // adapterPosition is read at tap time, not bind time, so it follows later moves;
                // while an update is pending it can be RecyclerView.NO_POSITION (-1), and that
                // value is passed on as it is.
                onItemClickListener.onClick(adapterPosition)
            }
        }
    }
}
