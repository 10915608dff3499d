/*
 * Passes history reads and writes to the repository, launching each write in viewModelScope so it
 * is cancelled if the ViewModel is cleared first.
 */
package com.alnoren.primebrowser.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alnoren.primebrowser.db.History
import com.alnoren.primebrowser.db.HistoryRepo

import kotlinx.coroutines.launch

class HistoryViewModel (private val historyRepo: HistoryRepo): ViewModel()
{
    val historyList = historyRepo.getHistory()

    fun insert(history: History) = viewModelScope.launch {
        historyRepo.insert(history)
    }

    fun delete(history: History) = viewModelScope.launch {
        historyRepo.delete(history)
    }

    /**
     * This overload takes no entry and calls the repository's argument-less delete.
     */
    fun delete() = viewModelScope.launch {
        historyRepo.delete()
    }
}
