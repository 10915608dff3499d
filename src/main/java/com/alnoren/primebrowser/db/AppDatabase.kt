/*
 * Defines the Room database for tabs, bookmarks, downloads, history and private folders, and hands
 * out one shared instance. getInstance builds it on first use with double-checked locking, and the
 * DAO getters reach each table. When the database file is first created, a callback adds one
 * default tab.
 */
package com.alnoren.primebrowser.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Database(
    entities = [Tabs::class,Bookmark::class,
        Downloads::class,History::class,PrivateFolder::class],
    version = 8,
    exportSchema = false)
abstract class AppDatabase:RoomDatabase() {
    /* Database Class */

    abstract fun tabsDao():TabsDao
    abstract fun bookmarkDao():BookmarkDao
    abstract fun downloadsDao():DownloadsDao
    abstract fun historyDao():HistoryDao
    abstract fun privateFolderDao():PrivateFolderDao
    companion object{


        /**
         * Volatile, so a database built by one thread is seen by other threads before they take
         * the lock.
         */
        @Volatile private var instance:AppDatabase? = null

        fun getInstance(context:Context):AppDatabase{
            return instance ?: synchronized(this){
                instance ?: buildDatabase(context).also {
                    instance = it
                }
            }
        }

        private fun buildDatabase(context:Context) = Room.databaseBuilder(context,AppDatabase::class.java,"DownloadPro")
            .addCallback(object :RoomDatabase.Callback(){
                override fun onCreate(db: SupportSQLiteDatabase) {
                    /* To add default data when db instantiated */
                    super.onCreate(db)
                    // The seeding insert runs on a coroutine and reaches the database through
                    // getInstance, not through the raw db passed to onCreate.
                    GlobalScope.launch {
                        getInstance(context).tabsDao().insert(Tabs(null, "Homepage", null, null, false))
                    }

                }
            }).build()
    }




}
