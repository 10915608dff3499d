/*
 * Shows a fixed list of language entries as rows, each with a label and a check mark, and reports
 * taps to the listener by row position. Of each Triple, the second value is the label and the
 * third decides the mark; the first is not read here. The list is a read-only val, so this adapter
 * never changes which entry is marked.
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

class LanguageAdapter(
    private val mContext: Context,
    private val list: List<Triple<String, String, Boolean>>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
    inner class LanguageViewHolder(private val view: View): RecyclerView.ViewHolder(view){
        /**
         * Both label and mark are set on every bind because a recycled holder still shows the last
         * row it held; the else branch clears a mark left over from that row.
         */
        fun bind(languageTriple: Triple<String, String, Boolean>){
            view.lblText.text = languageTriple.second
            if (languageTriple.third){
                view.imgChecked.beVisible()
            }else{
                view.imgChecked.beInvisible()
            }

            // adapterPosition is read when the tap happens, not at bind time, so it matches the
            // row's current place; it is RecyclerView.NO_POSITION (-1) if the holder is no longer
            // laid out.
            view.setOnClickListener {
                onItemClickListener.onClick(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageAdapter.LanguageViewHolder {
        return LanguageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_search_engine, null, false))
    }

    override fun onBindViewHolder(holder: LanguageAdapter.LanguageViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size
}
