/*
 * Supplies AppPromotionViewModel, which needs no arguments, to ViewModelProvider. modelClass is
 * not checked, so every request gets that type.
 */
package com.alnoren.primebrowser.viewmodelfactories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.alnoren.primebrowser.viewmodels.AppPromotionViewModel

class AppPromotionViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AppPromotionViewModel() as T
    }
}
