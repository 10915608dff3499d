/*
 * Shows search suggestions by title and sends two separate taps to optional callbacks set by the
 * owner: one for the whole row and one for the write icon. Lists arrive through differ.submitList,
 * and SearchSuggestionDifferCallback decides how items are matched.
 */
package com.alnoren.primebrowser.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.models.SearchSuggestion
import kotlinx.android.synthetic.main.item_search_suggestion.view.*

/**
 * Lists suggestions from differ.currentList. A row tap goes to the item click listener; the arrow
 * goes to the write listener.
 */
class SearchSuggestionAdapter(private val mContext: Context) :
    RecyclerView.Adapter<SearchSuggestionAdapter.SearchSuggestionViewHolder>() {

    // Both callbacks stay null until their setter runs; a tap before that does nothing because
    // bind uses a safe-call invoke.
    private var onItemClickListener: ((SearchSuggestion) -> Unit)? = null
    private var onItemWriteListener: ((SearchSuggestion) -> Unit)? = null

    val differ = AsyncListDiffer(this, SearchSuggestionDifferCallback())

    // Replaces any earlier callback; holders read the field at tap time, so rows bound before this
    // call also use the new one.
    fun setOnItemClickListener(listener: (SearchSuggestion) -> Unit) {
        onItemClickListener = listener
    }

    fun setOnItemWriteListener(listener: (SearchSuggestion) -> Unit) {
        onItemWriteListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchSuggestionViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_search_suggestion, parent, false)
        return SearchSuggestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchSuggestionViewHolder, position: Int) {
        holder.bind(differ.currentList[position])
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    inner class SearchSuggestionViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(searchSuggestion: SearchSuggestion) {
            view.lblSuggestionTitle.text = searchSuggestion.title
            // The lambdas capture this bind's suggestion, so a recycled row reports the item it
            // now shows.
            view.setOnClickListener {
                onItemClickListener?.invoke(searchSuggestion)
            }
            view.imgSuggestionWrite.setOnClickListener {
                onItemWriteListener?.invoke(searchSuggestion)
            }
        }
    }
}
