/*
 * Holds the tab lists exposed by the repository and the currently shown tab for the UI, and runs
 * tab inserts and removals on viewModelScope coroutines. Both no-argument insert methods build a
 * "Homepage" tab and pass it to insertTab(tabs); removal first deletes the tab's image file.
 */
package com.alnoren.primebrowser.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alnoren.primebrowser.db.Tabs
import com.alnoren.primebrowser.db.TabsRepo
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TabsViewModel(private val tabsRepo: TabsRepo?) : ViewModel() {
    /**
     * All three lists come straight from the repository and stay null when no repository was
     * passed in.
     */
    var tabs: LiveData<List<Tabs>>? = tabsRepo?.getTabs()
    var privateTabs: LiveData<List<Tabs>>? = tabsRepo?.getPrivateTabs()
    var allTabs: LiveData<List<Tabs>>? = tabsRepo?.getAllTabs()
    var currentTab: MutableLiveData<Tabs> = MutableLiveData()

    /**
     * Remove selected tab
     * @param tabs tab in database
     *
     */
    fun removeTab(tabs: Tabs?) {
        // The image path is deleted at once on the calling thread, before the database removal
        // runs in the coroutine; a null tab does neither.
        tabs?.image?.let { File(it).deleteRecursively() }
        viewModelScope.launch {
            tabs?.let { tabsRepo?.removeTab(it) }
        }

    }

    /**
     * Inserting tab to database
     * @param tabs tab to insert
     *
     */
    fun insertTab(tabs: Tabs): Job {
        return viewModelScope.launch {
            tabsRepo?.insert(tabs)
        }
    }

    /**
     * Inserting new tab for private browsing
     *
     */
    fun insertPrivateTab(): Job {
        return viewModelScope.launch {
            // The returned Job covers only starting the insert, since the inner insertTab launches
            // its own coroutine in viewModelScope rather than as a child of this one.
            insertTab(Tabs(null, "Homepage", null, null, true))
        }
    }

    /**
     * Inserting new normal tab in database
     *
     */
    fun insertTab(): Job {
        return viewModelScope.launch {
            // Matches insertPrivateTab except that the last Tabs argument is false.
            insertTab(Tabs(null, "Homepage", null, null, false))
        }
    }

}
