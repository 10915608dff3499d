/*
 * Shows browsing history from HistoryViewModel in a RecyclerView and lets the user clear it or act
 * on single entries. onCreate builds the view model through the factory from RepoProvider, sets up
 * the adapter, observes the history LiveData and wires the toolbar buttons. Each list change is
 * handed to the adapter's differ and decides whether the delete icon shows. Per-item actions
 * arrive through historyItemListener: open in a new tab in MainActivity, share, copy the link, or
 * delete that entry.
 */
package com.alnoren.primebrowser.ui.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.alnoren.primebrowser.R
import com.alnoren.primebrowser.adapters.HistoryAdapter
import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.ConfirmDeleteHistoryDialog
import com.alnoren.primebrowser.extenstions.setVisible
import com.alnoren.primebrowser.interfaces.HistoryItemListener
import com.alnoren.primebrowser.viewmodels.HistoryViewModel

class HistoryActivity : AppCompatActivity() {

    private lateinit var historyViewModel: HistoryViewModel
    private lateinit var historyAdapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // ViewModelProvider keeps the same view model instance across configuration changes of
        // this activity, creating it through the factory only the first time.
        historyViewModel = ViewModelProvider(
                this,
                RepoProvider.provideHistoryViewModelFactory(this)
        ).get(HistoryViewModel::class.java)
        // initControls must run before subscribeObserver, because onChanged uses the lateinit
        // historyAdapter.
        initControls()
        subscribeObserver()
        setListener()
    }

    private fun initControls() {
        historyAdapter = HistoryAdapter(this, historyItemListener)
        val recyclerHistory = findViewById<RecyclerView>(R.id.recyclerHistory)
        recyclerHistory.adapter = historyAdapter
    }

    private fun subscribeObserver() {
        // The observer is bound to this activity's lifecycle, so it receives updates only while
        // the activity is started and is removed when it is destroyed.
        historyViewModel.historyList.observe(this, object : Observer<List<History>> {
            override fun onChanged(historyList: List<History>) {
                historyAdapter.differ.submitList(historyList)
                val imgDelete = findViewById<ImageView>(R.id.imgDelete)
                // Hiding the delete icon for an empty list means the confirmation dialog can only
                // be opened when there are entries.
                imgDelete.setVisible(historyList.isNotEmpty())
            }
        })
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<ImageView>(R.id.imgDelete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showConfirmDeleteDialog()
            }
        })
    }

    private fun showConfirmDeleteDialog() {
        val confirmDeleteDialog = ConfirmDeleteHistoryDialog()
        confirmDeleteDialog.setOnDeleteOk(object : ConfirmDeleteDialog.OnDeleteOk {
            override fun okClick() {
                // Runs only after the user confirms in the dialog; single entries use
                // delete(history) in historyItemListener instead.
                historyViewModel.delete()
            }
        })
        confirmDeleteDialog.show(supportFragmentManager, confirmDeleteDialog.javaClass.simpleName)
    }

    private val historyItemListener = object : HistoryItemListener {
        override fun onNewTab(history: History) {
            // Builds a tab for the entry's URL, hands it to the running MainActivity through its
            // static mainActivity reference, and then closes the history screen.
            val tab = Tabs(null, "Homepage", null, history.siteUrl, false)
            MainActivity.mainActivity.openInNewTab(tab)
            finish()
        }

        override fun onShare(history: History) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, history.siteUrl)
            // The chooser lets the user pick any app that accepts plain text; only the URL is
            // sent.
            startActivity(Intent.createChooser(intent, "Share with"))
        }

        override fun onDelete(history: History) {
            historyViewModel.delete(history)
        }

        override fun onCopyLink(history: History) {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip carries only the URL as plain text, under the label "url".
            val clip: ClipData = ClipData.newPlainText("url", history.siteUrl)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this@HistoryActivity, R.string.link_cpoied, Toast.LENGTH_SHORT).show()
        }
    }
}
