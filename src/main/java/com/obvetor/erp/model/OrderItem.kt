/*
 * Describes one order line; only checkStock is mutable, starting at 0, and orderStatusDesc
 * defaults to null.
 */
package com.obvetor.erp.model

data class OrderItem(
    val goodsName: String,
    val goodsSn: String,
    val imagesLarge: String?,
    val position: String?,
    val  singlePrice: Double,
    val stock: Int,
    val stockId: Int,
    var checkStock: Int = 0,
    val orderStatusDesc:String? = null
)
