/*
 * Compares search suggestions for DiffUtil by calling every pair different items, so each list
 * update removes and reinserts all rows.
 */
package com.alnoren.primebrowser.adapters

import androidx.recyclerview.widget.DiffUtil
import com.alnoren.primebrowser.models.SearchSuggestion

class SearchSuggestionDifferCallback internal constructor() :
    DiffUtil.ItemCallback<SearchSuggestion>() {
    override fun areItemsTheSame(oldItem: SearchSuggestion, newItem: SearchSuggestion): Boolean {
        return false
    }

    override fun areContentsTheSame(oldItem: SearchSuggestion, newItem: SearchSuggestion): Boolean {
        return false
    }

}
