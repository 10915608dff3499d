/*
 * Shows search engine choices as rows built from the same item_search_engine layout as the
 * language list. Each Pair gives the name as label and, as its second value, whether the row shows
 * a check mark. Taps go to the listener as a row position, and the caller maps that back to an
 * entry.
 */
package com.alnoren.primebrowser.adapters.setting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.extenstions.beInvisible
import com.alnoren.primebrowser.extenstions.beVisible
import com.alnoren.primebrowser.interfaces.OnItemClickListener
import kotlinx.android.synthetic.main.item_search_engine.view.*

class SearchEngineAdapter(
    private val mContext: Context,
    private var list: List<Pair<String, Boolean>>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<SearchEngineAdapter.SearchEngineViewHolder>() {
    inner class SearchEngineViewHolder(private val view: View): RecyclerView.ViewHolder(view){
        /**
         * Every view is reset on each bind, so a recycled holder never keeps the mark of a row it
         * showed before.
         */
        fun bind(pair: Pair<String, Boolean>){
            view.lblText.text = pair.first
            if (pair.second){
                view.imgChecked.beVisible()
            }else{
                view.imgChecked.beInvisible()
            }

            // The position is looked up at tap time; it can be -1 if the row is being removed, so
            // the listener should check it before indexing.
            view.setOnClickListener {
                onItemClickListener.onClick(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchEngineAdapter.SearchEngineViewHolder {
        return SearchEngineViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_search_engine, null, false))
    }

    override fun onBindViewHolder(holder: SearchEngineAdapter.SearchEngineViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size
}
