/*
 * Shares the repository's inventory record stream with the UI as a StateFlow and forwards new
 * records to the repository on the view model's coroutine scope.
 */
package com.obvetor.erp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvetor.erp.model.InventoryRecord
import com.obvetor.erp.repository.InventoryRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class InventoryViewModel : ViewModel() {
    private val repository = InventoryRepository()

    /**
     * Empty until the repository first emits; collection stops 5000 ms after the last subscriber
     * leaves.
     */
    val inventoryRecords: StateFlow<List<InventoryRecord>> = repository.getInventoryRecords()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun addInventoryRecord(record: InventoryRecord) {
        viewModelScope.launch {
            repository.addInventoryRecord(record)
        }
    }
}
