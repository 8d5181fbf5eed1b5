/*
 * Holds one book record keyed by its ISBN; as a data class it gets value equality and copy() over
 * every property.
 */
package com.obvetor.erp.model

/**
 * Only isbn and title are non-null, and every price, stock and sales field after pubDate defaults
 * to null, so callers can omit them.
 */
data class IsbnEntity(
    val isbn: String,
    val title: String,
    val author: String?,
    val publisher: String?,
    val price: Double?,
    val cover: String?,
    val imagesLarge: String?,
    val pubDate: String?,

    val humanPrice: Double? = null,
    val kfzMinPrice: Double? = null,
    val bsMinPrice: Double? = null,

    val kfzStock: Int? = null,
    val kfzSoldRate: Double? = null,
    val kfzSellShopCount: Int? = null,
    val kfzSoldAvgPrice: Double? = null,
    val kfzSellAvgPrice: Double? = null,
    val kfzLastSoldDay: String? = null,
    val lastSaleDay: String? = null,

    val bs3mSale: Int? = null,
    val bs3mSalePrice: Double? = null,
    val bsStock: Int? = null,
    val marketingTrend: String? = null
)
