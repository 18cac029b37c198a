/*
 * Loads all location history rows off the main thread and publishes them through a read-only
 * LiveData that the activity observes.
 */
package com.sollaren.ui.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.store.LocationHistoryDao
import app.store.LocationHistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationHistoryViewModel : ViewModel() {
    private val mutableHistory = MutableLiveData<List<LocationHistoryItem>>()
    val history: LiveData<List<LocationHistoryItem>> = mutableHistory

    fun launchReadLocationHistory () {
        viewModelScope.launch {
            readLocationHistory()
        }
    }

    /**
     * The DAO read runs on the IO dispatcher, then execution resumes in viewModelScope's
     * main-thread context, where setting value is allowed; the coroutine is cancelled if the view
     * model is cleared.
     */
    private suspend fun readLocationHistory() {
        val result = withContext(Dispatchers.IO) {
            LocationHistoryDao.all
        }
        mutableHistory.value = result
    }

}
