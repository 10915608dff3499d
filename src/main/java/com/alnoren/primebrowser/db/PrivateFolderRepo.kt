/*
 * Passes private folder queries and changes straight to a PrivateFolderDao, through one shared
 * instance that getInstance creates lazily.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData

class PrivateFolderRepo private constructor(private val privateFolderDao: PrivateFolderDao) {

    fun getPrivateVideos(): LiveData<List<PrivateFolder>> = privateFolderDao.getPrivateVideos()

    fun getPrivateImages(): LiveData<List<PrivateFolder>> = privateFolderDao.getPrivateImages()

    suspend fun insert(privateFolder: PrivateFolder) {
        privateFolderDao.insert(privateFolder)
    }

    suspend fun delete(privateFolder: PrivateFolder) {
        privateFolderDao.delete(privateFolder)
    }

    companion object {

        @Volatile private var instance: PrivateFolderRepo? = null

        /**
         * Once set, the instance is returned without locking and later privateFolderDao arguments
         * are ignored; the second null check inside synchronized stops two racing threads from
         * each building a repo.
         */
        fun getInstance(privateFolderDao: PrivateFolderDao) =
                instance ?: synchronized(this) {
                    instance ?: PrivateFolderRepo(privateFolderDao).also {
                        instance = it
                    }
                }
    }
}
