/*
 * Callbacks that each receive a Bookmark to share, copy its link, open, delete or edit.
 */
package com.alnoren.primebrowser.interfaces

import com.alnoren.primebrowser.db.Bookmark

interface BookmarkItemListener {
    fun onShare(bookmark: Bookmark)
    fun onCopyLink(bookmark: Bookmark)
    fun onNewTab(bookmark: Bookmark)
    fun onDelete(bookmark: Bookmark)
    fun editBookmark(bookmark: Bookmark)
}
