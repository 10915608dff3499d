/*
 * Forwards history reads and writes to a HistoryDao through one process-wide instance, created on
 * the first getInstance call.
 */
package com.alnoren.primebrowser.db

import androidx.lifecycle.LiveData

class HistoryRepo private constructor(private val historyDao: HistoryDao) {

    fun getHistory(): LiveData<List<History>> = historyDao.getHistory()

    suspend fun insert(history: History) {
        historyDao.insert(history)
    }

    suspend fun delete(history: History) {
        historyDao.delete(history)
    }

    suspend fun delete() {
        historyDao.deleteFullHistory()
    }

    companion object {

        @Volatile private var instance: HistoryRepo? = null

        /**
         * The volatile field is read without locking and checked again inside the lock, so racing
         * threads build one repo; later historyDao arguments are ignored.
         */
        fun getInstance(historyDao: HistoryDao) =
                instance ?: synchronized(this) {
                    instance ?: HistoryRepo(historyDao).also {
                        instance = it
                    }
                }
    }
}
