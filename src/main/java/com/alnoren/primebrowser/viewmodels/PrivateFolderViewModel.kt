/*
 * Serves the private folder's videos and images from one repository, running inserts and deletes
 * as coroutines bound to this ViewModel's lifetime.
 */
package com.alnoren.primebrowser.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alnoren.primebrowser.db.PrivateFolder
import com.alnoren.primebrowser.db.PrivateFolderRepo

import kotlinx.coroutines.launch

class PrivateFolderViewModel (private val privateFolderRepo: PrivateFolderRepo): ViewModel()
{
    /**
     * Both lists are taken from the repository when the ViewModel is built; being var, callers may
     * reassign them.
     */
    var privateVideos = privateFolderRepo.getPrivateVideos()
    var privateImages = privateFolderRepo.getPrivateImages()

    fun insert(privateFolder: PrivateFolder) = viewModelScope.launch {
        privateFolderRepo.insert(privateFolder)
    }

    fun delete(privateFolder: PrivateFolder) = viewModelScope.launch {
        privateFolderRepo.delete(privateFolder)
    }

}
