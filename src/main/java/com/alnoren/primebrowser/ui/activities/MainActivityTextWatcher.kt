/*
 * Debounces search-box edits: each change cancels MainActivity's pending searchJob, and non-blank
 * text starts a new job that waits 300 ms, fetches suggestions off the main thread, then hands
 * them to the adapter on the UI thread.
 */
package com.alnoren.primebrowser.ui.activities

import android.text.Editable
import android.text.TextWatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val SEARCH_TIME_DELAY = 300L

internal class MainActivityTextWatcher
    (private val activity: MainActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Typing "abc" quickly cancels the "a" and "ab" jobs during their delay, so only "abc" is
        // queried.
        activity.searchJob?.cancel()
        // Blank input returns after the cancel, so the last shown suggestions stay in place.
        if (s.toString().trim().isEmpty())
            return

        activity.searchJob = GlobalScope.launch {
            // Debounce typing before querying suggestions
            delay(SEARCH_TIME_DELAY)

            val suggestions = activity.suggestionHelper.suggestSearch(s.toString())
            activity.runOnUiThread {
                activity.suggestionAdapter.differ.submitList(suggestions)
                activity.suggestionAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
