/*
 * Keeps inventory records in an in-memory list, appends new records to it, and exposes it as a
 * flow.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.model.InventoryRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 盘点记录仓库
 */
class InventoryRepository {
    private val inventoryRecords = mutableListOf<InventoryRecord>()
    
    fun getInventoryRecords(): Flow<List<InventoryRecord>> {
        // flowOf emits this same list once and then completes, with no new emission on later adds.
        return flowOf(inventoryRecords)
    }
    
    /**
     * 添加盘点记录
     */
    fun addInventoryRecord(record: InventoryRecord) {
        inventoryRecords.add(record)
    }
    
    /**
     * 从服务器获取盘点记录
     */
    suspend fun fetchInventoryRecordsFromServer(): List<InventoryRecord> {
        return emptyList()
    }
    
    /**
     * 保存盘点记录到服务器
     */
    suspend fun saveInventoryRecordToServer(record: InventoryRecord) {
        // 目前不做任何操作
    }
}
