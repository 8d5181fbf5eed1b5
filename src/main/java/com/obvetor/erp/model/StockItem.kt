/*
 * Holds one warehouse stock record for a goods code at a position.
 */
package com.obvetor.erp.model

/**
 * curQuantity starts equal to stock and, unlike the other fields, can be reassigned later.
 */
data class StockItem(
    val id: Int,
    val goodsSn: String,
    val position: String,
    val stock: Int,
    val warehouseId: Int,
    val userId: Int,
    val addTime: String,
    val updateTime: String,
    val consumeStatus: Boolean,
    val dataFrom: String,
    val valid: Boolean,
    var curQuantity: Int = stock
)
