/*
 * Hands download records between the UI and the repository: the list is read once when the
 * ViewModel is built, and each write runs in viewModelScope, so it returns a Job.
 */
package com.alnoren.primebrowser.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alnoren.primebrowser.db.Downloads
import com.alnoren.primebrowser.db.DownloadsRepo

import kotlinx.coroutines.launch

class DownloadsViewModel (private val downloadsRepo: DownloadsRepo): ViewModel()
{

    val downloadsList = downloadsRepo.getDownloads()

    /**
     * Removes a download by its stored location string rather than by the record itself.
     */
    fun deleteVideo(downloadLocation: String) = viewModelScope.launch {
        downloadsRepo.deleteDownload(downloadLocation)
    }

    fun insert(downloads: Downloads) = viewModelScope.launch {
        downloadsRepo.insertDownload(downloads)
    }

    fun delete(downloads: Downloads) = viewModelScope.launch {
        downloadsRepo.delete(downloads)
    }
}
