/*
 * Shows a dialog listing a fixed set of languages, marks the one stored in the shared settings and
 * lets the user pick another. The Setting object is read from SharedPrefHelper when the view is
 * created. Tapping a row only changes that in-memory object and rebuilds the list so the mark
 * moves. The OK button writes the setting back and reports the chosen code through
 * onLanguageSelect, while Cancel dismisses without saving.
 */
package com.alnoren.primebrowser.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.setting.LanguageAdapter
import com.alnoren.primebrowser.helpers.SharedPrefHelper
import com.alnoren.primebrowser.interfaces.OnItemClickListener
import com.alnoren.primebrowser.models.Setting

class LanguageChooserDialog : DialogFragment(), View.OnClickListener {
    /**
     * Callback that reuses the search engine dialog's listener type; chooseLanguage passes the
     * language code as the first argument and an empty string as the second.
     */
    var onLanguageSelect: SearchEngineDialog.OnSearchEngineSelect? = null
    private lateinit var sharedPrefHelper: SharedPrefHelper
    /**
     * Each Triple is (language code, display name, selected flag); after prepareList the entry
     * whose code matches setting.languageCode carries true and the rest false.
     */
    private val languageList: MutableList<Triple<String, String, Boolean>> = mutableListOf()
    private lateinit var languageAdapter: LanguageAdapter
    private lateinit var setting: Setting

    /**
     * Row taps move the selection: the tapped entry's code and name are copied into setting, then
     * the list is rebuilt so prepareList flags the new entry. For example, tapping position 2 sets
     * languageCode to es and marks Español.
     */
    private val onItemClickListener = object : OnItemClickListener {
        override fun onClick(position: Int) {
            setting.languageCode = languageList[position].first
            setting.language = languageList[position].second

            // Clearing is required because prepareList only appends; without it every entry would
            // appear twice after a tap.
            languageList.clear()
            prepareList()
            languageAdapter.notifyDataSetChanged()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent; the window's width and height are set later in
        // onActivityCreated.
        return inflater.inflate(R.layout.dialog_language_chooser, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initControls()
        setListener()
        // prepareList reads setting, so initControls must run before it, and fillData needs the
        // filled list to build the adapter.
        prepareList()
        fillData()
    }

    /**
     * Commits with state loss allowed, so the dialog can be shown after the host has saved its
     * state; exceptions from the transaction are caught here and not passed to the caller.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Replaces the default dialog background with a transparent one and sizes the window to
        // full width with wrapped height.
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setLayout(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onClick(v: View?) {
        // The clicked view is compared by identity against the views looked up by id, so only the
        // Cancel label and the OK button cause an action.
        when (v) {
             requireView().findViewById<TextView>(R.id.lblCancel) -> {
                 dismissAllowingStateLoss()
             }
            requireView().findViewById<Button>(R.id.btnOk) -> {
                chooseLanguage()
            }
        }
    }

    private fun initControls() {
        // Loads the stored setting that the list marks and that row taps then edit.
        sharedPrefHelper = SharedPrefHelper(requireContext())
        setting = sharedPrefHelper.setting
    }

    private fun setListener() {
        requireView().findViewById<TextView>(R.id.lblCancel).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
    }

    private fun prepareList() {
        languageList.apply {
            add(Triple("en", "English", false))
            add(Triple("de", "Deutsche", false))
            add(Triple("es", "Español", false))
            add(Triple("fr", "Français", false))
            add(Triple("id", "bahasa Indonesia", false))
            add(Triple("pt", "Português", false))
            add(Triple("ru", "русский", false))
            add(Triple("ar", "عربى", false))
            add(Triple("cs", "čeština", false))
            add(Triple("it", "Italiano", false))
            add(Triple("ja", "日本語", false))
            add(Triple("ko", "한국어", false))
            add(Triple("pl", "Polskie", false))
            add(Triple("za", "简体中文", false))
            add(Triple("zh", "繁體中文", false))
            add(Triple("el", "Ελληνικά", false))
            add(Triple("fa", "فارسی", false))
            add(Triple("hi", "हिन्दी", false))
            add(Triple("hu", "Magyar", false))
            add(Triple("nl", "Nederlands", false))
            add(Triple("th", "ไทย", false))
            add(Triple("tr", "Türk", false))
            add(Triple("uk", "Українська", false))
            add(Triple("sv", "svenska", false))
            add(Triple("ms", "melayu", false))
            add(Triple("vi", "Tiếng Việt", false))
            add(Triple("da", "dansk", false))
            add(Triple("ro", "Română", false))
            add(Triple("sl", "Slovenščina", false))
            add(Triple("fi", "Suomalainen", false))
            add(Triple("kn", "ಕನ್ನಡ", false))
            add(Triple("mr", "मराठी", false))
            add(Triple("te", "తెలుగు", false))
            add(Triple("ta", "தமிழ்", false))
            add(Triple("ml", "മലയാളം", false))
        }
        // Mark the currently selected language
        val firstIndex = languageList.indexOfFirst { it.first == setting.languageCode }
        val item = languageList[firstIndex]
        val newItem = Triple(item.first, item.second, true)
        // Triple is immutable, so the marked copy replaces the original at the same index, keeping
        // the list order.
        languageList.removeAt(firstIndex)
        languageList.add(firstIndex, newItem)
    }

    private fun fillData() {
        languageAdapter = LanguageAdapter(requireContext(), languageList, onItemClickListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerLanguage).adapter = languageAdapter
    }

    private fun chooseLanguage() {
        // This is the only place the edited setting is persisted; row taps before OK change only
        // the in-memory object.
        sharedPrefHelper.setting = setting
        onLanguageSelect?.onSearchEngineSelect(setting.languageCode, "")
        dismissAllowingStateLoss()
    }
}
