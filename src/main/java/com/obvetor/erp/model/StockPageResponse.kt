/*
 * Wraps one page of stock records together with its paging counters.
 */
package com.obvetor.erp.model

/**
 * records carries the page's StockItem entries, while orders accepts elements of any type.
 */
data class StockPageResponse(
    val curPage: Int,
    val current: Int,
    val hitCount: Boolean,
    val optimizeCountSql: Boolean,
    val orders: List<Any>,
    val pageSize: Int,
    val pages: Int,
    val records: List<StockItem>,
    val searchCount: Boolean,
    val size: Int,
    val total: Int
)
