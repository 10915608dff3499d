/*
 * Builds ViewModel factories for tabs, history, bookmarks, downloads and the private folder. Each
 * factory wraps a repo taken from that repo's getInstance, fed with a DAO from
 * AppDatabase.getInstance(context). Every call fetches the database and repo again. The tabs,
 * history and private folder repos keep the instance from their first call, so the DAO passed
 * later has no effect on them. Any Context can be passed.
 */
package com.alnoren.primebrowser.db

import android.content.Context

import com.alnoren.primebrowser.viewmodelfactories.BookmarkViewModelFactory
import com.alnoren.primebrowser.viewmodelfactories.DownloadsViewModelFactory
import com.alnoren.primebrowser.viewmodelfactories.HistoryViewModelFactory
import com.alnoren.primebrowser.viewmodelfactories.PrivateFolderViewModelFactory
import com.alnoren.primebrowser.viewmodelfactories.TabsViewModelFactory

object RepoProvider {

    fun provideTabsViewModelFactory(context: Context): TabsViewModelFactory {
        return TabsViewModelFactory(provideTabsRepo(context))
    }

    fun provideHistoryViewModelFactory(context: Context): HistoryViewModelFactory {
        return HistoryViewModelFactory(provideHistoryRepo(context))
    }

    fun provideBookmarkViewModelFactory(context: Context): BookmarkViewModelFactory {
        return BookmarkViewModelFactory(provideBookmarkRepo(context))
    }

    fun provideDownloadsViewModelFactory(context: Context): DownloadsViewModelFactory {
        return DownloadsViewModelFactory(
                provideDownloadsRepo(
                        context
                )
        )
    }

    fun providePrivateFolderViewModelFactory(context: Context): PrivateFolderViewModelFactory {
        return PrivateFolderViewModelFactory(
                providePrivateFolderRepo(
                        context
                )
        )
    }

    /**
     * After the first call the tabs DAO fetched here goes unused, because TabsRepo returns the
     * instance it already holds.
     */
    private fun provideTabsRepo(context: Context): TabsRepo {
        return TabsRepo.getInstance(AppDatabase.getInstance(context).tabsDao())
    }

    private fun provideHistoryRepo(context: Context): HistoryRepo {
        return HistoryRepo.getInstance(AppDatabase.getInstance(context).historyDao())
    }

    private fun provideBookmarkRepo(context: Context): BookmarkRepo {
        return BookmarkRepo.getInstance(AppDatabase.getInstance(context).bookmarkDao())
    }

    /**
     * Unlike the other repo builders this one is public, so callers can reach the downloads repo
     * without going through a ViewModel factory.
     */
    fun provideDownloadsRepo(context: Context): DownloadsRepo {
        return DownloadsRepo.getInstance(AppDatabase.getInstance(context).downloadsDao())
    }

    private fun providePrivateFolderRepo(context: Context): PrivateFolderRepo {
        return PrivateFolderRepo.getInstance(AppDatabase.getInstance(context).privateFolderDao())
    }
}
