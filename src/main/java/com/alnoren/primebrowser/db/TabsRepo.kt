/*
 * Passes tab list queries, removal and inserts straight to a TabsDao, through one instance that
 * getInstance creates lazily.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData

class TabsRepo private constructor(private val tabsDao: TabsDao) {

    fun getTabs(): LiveData<List<Tabs>> = tabsDao.getTabs()

    fun getPrivateTabs(): LiveData<List<Tabs>> = tabsDao.getPrivateTabs()

    fun getAllTabs(): LiveData<List<Tabs>> = tabsDao.getAllTabs()

    suspend fun removeTab(tabs: Tabs){
        tabsDao.removeTab(tabs)
    }

    /**
     * Passes back the row id Room assigned or replaced.
     */
    suspend fun insert(tabs: Tabs): Long {
        return tabsDao.insert(tabs)
    }

    companion object {

        @Volatile private var instance: TabsRepo? = null

        /**
         * The volatile field is read without locking and checked again inside synchronized, so
         * only one repo is built; later tabsDao arguments are ignored.
         */
        fun getInstance(tabsDao: TabsDao) =
                instance ?: synchronized(this) {
                    instance ?: TabsRepo(
                            tabsDao
                    ).also { instance = it }
                }
    }
}
