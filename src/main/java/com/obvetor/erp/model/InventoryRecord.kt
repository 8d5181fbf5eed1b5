package com.obvetor.erp.model

import java.util.Date

/**
 * 记录单条入库或出库流水的数据模型
 */
data class InventoryRecord(
    val id: String = "",
    val productId: String = "",
    val productName: String = "",
    val barcode: String = "",
    val type: InventoryType = InventoryType.IN, // IN or OUT
    val quantity: Int = 0,
    val timestamp: Date = Date(),
    val operator: String = ""
)
