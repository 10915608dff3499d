/*
 * Shows a fixed list of search engine names in a dialog, marks the one saved in SharedPrefHelper
 * settings, and writes the user's choice back to settings before calling onSearchEngineSelect and
 * dismissing. onViewCreated runs its steps in a set order: the preference helper is created first
 * because prepareList reads the saved engine from it, and the adapter is built only after the list
 * is filled. Tapping the first row opens EnterCustomUrlDialog as a child instead of saving.
 * setData and noSelection are the public ways to store a "Custom url" choice.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.setting.SearchEngineAdapter
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnItemClickListener

class SearchEngineDialog : DialogFragment() {

    private lateinit var sharedPrefHelper: SharedPrefHelper
    private lateinit var searchEngineAdapter: SearchEngineAdapter
    /**
     * Each entry pairs a display name with whether it is the saved engine; after prepareList only
     * the saved one is true.
     */
    private var searchEngineList = mutableListOf<Pair<String, Boolean>>()

    /**
     * Optional callback set by the host; when it is null, choices are still saved and the dialog
     * still closes.
     */
    var onSearchEngineSelect: OnSearchEngineSelect? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the window size comes from onActivityCreated rather than
        // from the layout root.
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
        // commitAllowingStateLoss lets the dialog be added after the host's state is saved without
        // throwing; any other exception from the transaction is dropped and the dialog simply does
        // not appear.
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (_: Exception) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A transparent window background lets the layout's own background show, and the window
        // spans the full width with a height that fits the content.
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
        // Position 0 must stay "Custom url", because the click listener treats index 0 as the
        // custom entry and its label must equal the value that setData and noSelection save.
        searchEngineList.add(Pair("Custom url", false))
        searchEngineList.add(Pair("Google", false))
        searchEngineList.add(Pair("Ask", false))
        searchEngineList.add(Pair("Bing", false))
        searchEngineList.add(Pair("Yahooo", false))
        searchEngineList.add(Pair("Start page", false))
        searchEngineList.add(Pair("Start page mobile", false))
        searchEngineList.add(Pair("Duck duck go", false))
        searchEngineList.add(Pair("Duck duck go lite", false))
        searchEngineList.add(Pair("Baidu", false))
        searchEngineList.add(Pair("Naver", false))
        searchEngineList.add(Pair("Yandex", false))

        //synchronize with db
        val index = searchEngineList.indexOfFirst { it.first == sharedPrefHelper.setting.searchEngine }
        // The saved name must match one entry exactly, since its index is used directly. For
        // example, a saved "Bing" gives index 3, and entry 3 becomes ("Bing", true). Pairs are
        // immutable, so the entry is removed and a marked copy is put back at the same index.
        val selectedEngine = Pair(searchEngineList[index].first, true)
        searchEngineList.removeAt(index)
        searchEngineList.add(index, selectedEngine)
    }

    private fun fillData() {
        // The adapter gets this same list instance, so positions reported to onItemClickListener
        // index straight into searchEngineList.
        searchEngineAdapter = SearchEngineAdapter(requireContext(), searchEngineList, onItemClickListener)

        requireView().findViewById<RecyclerView>(R.id.recyclerSearchEngine).adapter = searchEngineAdapter
    }

    /**
     * Declared as a property, so it already exists when fillData hands it to the adapter.
     */
    private val onItemClickListener = object : OnItemClickListener {
        override fun onClick(position: Int) {
            // The custom entry saves nothing here; the child dialog is shown and this dialog stays
            // open.
            if(position == 0){
                val enterCustomUrlDialog = EnterCustomUrlDialog()
                enterCustomUrlDialog.show(childFragmentManager, enterCustomUrlDialog.javaClass.simpleName)
            }else{
                //synchronize with db
                val pair = searchEngineList[position]
                val setting = sharedPrefHelper.setting
                setting.searchEngine = pair.first
                // Choosing a named engine clears any stored custom url, and the callback also
                // receives an empty custom url.
                setting.customUrl = ""
                sharedPrefHelper.setting = setting

                onSearchEngineSelect?.onSearchEngineSelect(pair.first, "")

                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Uses sharedPrefHelper, which is set in onViewCreated, so it can only be called once the view
     * exists. Saving "Custom url" makes prepareList mark entry 0 the next time the dialog opens.
     */
    fun setData(customUrl: String){
        val setting = sharedPrefHelper.setting
        setting.searchEngine = "Custom url"
        setting.customUrl = customUrl
        sharedPrefHelper.setting = setting

        onSearchEngineSelect?.onSearchEngineSelect(setting.searchEngine, setting.customUrl)

        dismissAllowingStateLoss()
    }

    fun noSelection(){
        val setting = sharedPrefHelper.setting
        setting.searchEngine = "Custom url"
        // Stores custom-url mode with a fixed default query URL instead of leaving the url empty.
        setting.customUrl = "https://www.google.com/search?ie=UTF-8&oe=UTF-8&q="
        sharedPrefHelper.setting = setting

        onSearchEngineSelect?.onSearchEngineSelect(setting.searchEngine, setting.customUrl)

        dismissAllowingStateLoss()
    }



    interface OnSearchEngineSelect{
        fun onSearchEngineSelect(searchEngine: String, customUrl: String)
    }
}
