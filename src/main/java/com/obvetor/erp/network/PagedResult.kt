/*
 * Holds one page of parsed records with its paging numbers, and builds it from a JSON page object
 * using a caller-supplied item parser.
 */
package com.obvetor.erp.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * 分页结果模型
 */
data class PagedResult<T>(
    val records: List<T>,
    val total: Long = 0,
    val curPage: Int = 1,
    val pageSize: Int = 20
) {
    /**
     * 是否为空列表
     */
    fun isEmpty(): Boolean = records.isEmpty()
    
    /**
     * 是否为最后一页
     */
    fun isLastPage(): Boolean = records.size < pageSize || curPage * pageSize >= total
}

/**
 * 解析分页数据
 * @param data 响应数据 JSONObject
 * @param itemParser 单个项目解析函数
 * @return PagedResult
 */
fun <T> parsePagedResult(data: JSONObject?, itemParser: (JSONObject) -> T?): PagedResult<T> {
    // A null page yields an empty result with total 0, page 1 and size 20.
    if (data == null) {
        return PagedResult(emptyList())
    }
    
    // The item array is read from records, then list, then data; if none is present, the page is
    // empty.
    val records = data.optJSONArray("records") 
        ?: data.optJSONArray("list") 
        ?: data.optJSONArray("data") 
        ?: JSONArray()
    
    val items = mutableListOf<T>()
    for (i in 0 until records.length()) {
        val item = records.optJSONObject(i)
        if (item != null) {
            // Elements that are not objects, or that the parser maps to null, are dropped.
            val parsed = itemParser(item)
            if (parsed != null) {
                items.add(parsed)
            }
        }
    }
    
    // Without a total, the count of kept items is used; for example, three parsed items give total
    // 3.
    return PagedResult(
        records = items,
        total = data.optLong("total", items.size.toLong()),
        curPage = data.optInt("curPage", 1),
        pageSize = data.optInt("pageSize", 20)
    )
}
