/*
 * Keeps conversion history as a newest-first list in memory and saves the whole list through
 * HistoryRepository after every add or delete. On construction it loads the saved list and drops
 * entries whose output file no longer exists.
 */
package com.renrelor.htmltomp4.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renrelor.htmltomp4.data.ConversionHistoryItem
import com.renrelor.htmltomp4.data.HistoryRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = HistoryRepository(application)

    private val _history = MutableStateFlow(
        repository.load().filter { File(it.outputPath).exists() }
    )
    val history: StateFlow<List<ConversionHistoryItem>> = _history.asStateFlow()

    fun addItem(item: ConversionHistoryItem) {
        _history.value = listOf(item) + _history.value
        repository.save(_history.value)
    }

    fun deleteItem(item: ConversionHistoryItem) {
        // Deletion errors are swallowed and a false result is ignored, so the entry leaves the
        // list even if the file remains.
        runCatching { File(item.outputPath).delete() }
        _history.value = _history.value.filterNot { it.id == item.id }
        repository.save(_history.value)
    }
}
