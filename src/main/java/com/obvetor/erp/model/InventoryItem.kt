package com.obvetor.erp.model

// 库存广场模型
data class InventoryItem(
    val isbn: String,
    val title: String,
    val author: String?,
    val publisher: String?,
    val price: Double?, // 批发价
    val bsMinPrice: Double? = null, // 建议卖价
    val cover: String?,
    val imagesLarge: String?,
    var quantity: Int = 1, // 默认数量为1
    val location: String? = null, // 库位/书架
    val timestamp: Long = System.currentTimeMillis() // 入库时间
)
