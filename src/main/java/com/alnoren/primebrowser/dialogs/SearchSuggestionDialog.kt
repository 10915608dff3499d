/*
 * Lets the user choose which provider supplies search suggestions, reusing the search engine
 * dialog layout and SearchEngineAdapter under a different title. As in SearchEngineDialog,
 * onViewCreated creates the preference helper before prepareList reads the saved provider, and
 * fillData binds the list afterwards. A tap saves only the searchSuggestion field, reports the
 * name through the shared SearchEngineDialog callback type with an empty custom url, and closes
 * the dialog.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.setting.SearchEngineAdapter
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnItemClickListener

class SearchSuggestionDialog : DialogFragment() {

    private lateinit var sharedPrefHelper: SharedPrefHelper
    private lateinit var searchEngineAdapter: SearchEngineAdapter
    private var searchSuggestionList = mutableListOf<Pair<String, Boolean>>()

    /**
     * Shares SearchEngineDialog's callback type; here the first argument is a suggestion provider
     * name and the second is always empty.
     */
    var onSearchEngineSelect: SearchEngineDialog.OnSearchEngineSelect? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Same layout as SearchEngineDialog; only its title text is changed, in fillData.
        return inflater.inflate(R.layout.dialog_search_engine, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initControls()
        setListener()

        prepareList()
        fillData()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (_: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun initControls() {
        sharedPrefHelper = SharedPrefHelper(requireContext())
    }

    private fun setListener() {

    }

    private fun prepareList() {
        // There is no custom entry in this list, so every position is a provider that can be saved
        // directly.
        searchSuggestionList.add(Pair("Google", false))
        searchSuggestionList.add(Pair("Duck duck go", false))
        searchSuggestionList.add(Pair("Baidu", false))
        searchSuggestionList.add(Pair("Naver", false))

        // mark the saved suggestion provider as selected
        val index = searchSuggestionList.indexOfFirst { it.first == sharedPrefHelper.setting.searchSuggestion }
        // The saved provider must be one of these four names. For example, a saved "Baidu" gives
        // index 2, which is replaced by ("Baidu", true) while the others stay false.
        val selectedSuggestion = Pair(searchSuggestionList[index].first, true)

        searchSuggestionList.removeAt(index)
        searchSuggestionList.add(index, selectedSuggestion)
    }

    private fun fillData() {
        // Overrides the title text of the shared layout.
        requireView().findViewById<TextView>(R.id.lblDialogTitle).setText(R.string.search_suggestion_by)

        // The adapter holds this same list, so click positions index straight into
        // searchSuggestionList.
        searchEngineAdapter = SearchEngineAdapter(requireContext(), searchSuggestionList, onItemClickListener)

        requireView().findViewById<RecyclerView>(R.id.recyclerSearchEngine).adapter = searchEngineAdapter
    }

    private val onItemClickListener = object : OnItemClickListener {
        override fun onClick(position: Int) {
            val pair = searchSuggestionList[position]
            val setting = sharedPrefHelper.setting
            // Only searchSuggestion changes; searchEngine and customUrl keep their saved values.
            setting.searchSuggestion = pair.first
            sharedPrefHelper.setting = setting

            onSearchEngineSelect?.onSearchEngineSelect(pair.first, "")

            dismissAllowingStateLoss()
        }
    }

}
