/*
 * Keeps one process-wide repository that forwards each downloads query and change to DownloadsDao
 * unchanged.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData

class DownloadsRepo private constructor(private val downloadsDao: DownloadsDao) {

    /**
     * Room's LiveData sends the list again whenever the downloads table changes.
     */
    fun getDownloads(): LiveData<List<Downloads>>{
        return downloadsDao.getDownloads()
    }


    suspend fun deleteDownload(downloadLocation:String){
        downloadsDao.deleteDownload(downloadLocation)
    }

    suspend fun insertDownload(downloads: Downloads){
        downloadsDao.insertDownload(downloads)
    }


    suspend fun delete(downloads: Downloads){
        downloadsDao.delete(downloads)
    }

    companion object {

        @Volatile
        private var instance: DownloadsRepo? = null

        /**
         * Only the first DAO passed is used. Later calls get the stored repository.
         */
        fun getInstance(downloadsDao: DownloadsDao) =
            instance ?: synchronized(this) {
                instance ?: DownloadsRepo(downloadsDao).also { instance = it }
            }
    }
}
