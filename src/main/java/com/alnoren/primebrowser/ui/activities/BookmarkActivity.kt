/*
 * Lists saved bookmarks and acts on each one. onCreate builds the BookmarkViewModel through the
 * repo factory, then wires the adapter, the LiveData observer and the back button, in that order,
 * because the observer feeds the adapter made just before it. The adapter reports row actions
 * through bookmarkItemListener, which opens a tab, shares, copies, deletes or edits. Delete and
 * edit go through the view model, and the list redraws when bookMarkList emits again.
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
import com.alnoren.primebrowser.adapters.BookmarkAdapter
import com.alnoren.primebrowser.db.Bookmark
import com.alnoren.primebrowser.db.RepoProvider
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.dialogs.ConfirmDeleteDialog
import com.alnoren.primebrowser.dialogs.EditBookmarkDialog
import com.alnoren.primebrowser.interfaces.BookmarkItemListener
import com.alnoren.primebrowser.viewmodels.BookmarkViewModel

class BookmarkActivity : AppCompatActivity() {

    /**
     * Both lateinit fields are set in onCreate; touching either earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bookmarkViewModel: BookmarkViewModel
    private lateinit var bookmarkAdapter: BookmarkAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        // ViewModelProvider keeps one BookmarkViewModel per activity across configuration changes;
        // the factory is used only when none exists yet.
        bookmarkViewModel = ViewModelProvider(
                this,
                RepoProvider.provideBookmarkViewModelFactory(this)
        ).get(BookmarkViewModel::class.java)
        initControls()
        subscribeObserver()
        setListener()
    }

    private fun initControls() {
        // bookmarkItemListener is a property initialised at construction, so it is ready here even
        // though it is declared further down.
        bookmarkAdapter = BookmarkAdapter(this, bookmarkItemListener)
        val recyclerBookmark = findViewById<RecyclerView>(R.id.recyclerBookmark)
        recyclerBookmark.adapter = bookmarkAdapter
    }

    private fun subscribeObserver() {
        bookmarkViewModel.bookMarkList.observe(this, object : Observer<List<Bookmark>> {
            override fun onChanged(bookmarkList: List<Bookmark>) {
                // Every emission replaces the whole list shown; deletes and edits reach the screen
                // only through this path.
                bookmarkAdapter.differ.submitList(bookmarkList)
            }
        })
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private val bookmarkItemListener = object : BookmarkItemListener {
        override fun onNewTab(bookmark: Bookmark) {
            val tab = Tabs(null, "Homepage", null, bookmark.siteUrl, false)
            // Opens the tab through the static MainActivity.mainActivity reference rather than an
            // Intent, then finishes this screen.
            MainActivity.mainActivity.openInNewTab(tab)
            finish()
        }

        override fun onShare(bookmark: Bookmark) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, bookmark.siteUrl)
            // createChooser shows the app picker on every share, so no default app is remembered.
            startActivity(Intent.createChooser(intent, "Share with"))
        }

        override fun onDelete(bookmark: Bookmark) {
            // Removed without confirmation; the observer updates the list.
            bookmarkViewModel.delete(bookmark)
        }

        override fun onCopyLink(bookmark: Bookmark) {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("url", bookmark.siteUrl)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this@BookmarkActivity, R.string.link_cpoied, Toast.LENGTH_SHORT).show()
        }

        override fun editBookmark(bookmark: Bookmark) {
            val editBookmarkDialog = EditBookmarkDialog()
            val bundle = Bundle()
            bundle.putSerializable("selected_bookmark", bookmark)
            editBookmarkDialog.arguments = bundle
            // Set before show, so the callback is in place by the time the dialog reports OK.
            editBookmarkDialog.onEditOk = object : ConfirmDeleteDialog.OnDeleteOk {
                override fun okClick() {
                    // The dialog has written the new title and URL into its bookmark; insert
                    // replaces the row with the same id.
                    val editedBookmark = editBookmarkDialog.arguments?.getSerializable("selected_bookmark") as? Bookmark
                    editedBookmark?.let { bookmarkViewModel.insert(it) }
                }
            }
            editBookmarkDialog.show(supportFragmentManager, editBookmarkDialog.javaClass.simpleName)
        }
    }
}
