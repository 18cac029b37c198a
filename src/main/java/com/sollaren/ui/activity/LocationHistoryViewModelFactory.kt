/*
 * Supplies ViewModelProvider with a new LocationHistoryViewModel, ignoring the requested class and
 * casting the instance to it.
 */
package com.sollaren.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LocationHistoryViewModelFactory() : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LocationHistoryViewModel() as T
}
