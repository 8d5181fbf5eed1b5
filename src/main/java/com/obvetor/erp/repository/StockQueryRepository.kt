/*
 * Requests one page of stock records from the server with an auth token and turns the returned
 * data object into a StockPageResponse. getStockList builds the query parameters and hands
 * parseStockPageResponse to HttpClient.getData as the parser for the data. Each parsed record
 * starts with curQuantity equal to its stock.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.model.StockItem
import com.obvetor.erp.model.StockPageResponse
import com.obvetor.erp.network.HttpClient
import org.json.JSONObject

class StockQueryRepository {

    /**
     * 获取分页库存列表
     * @param curPage 当前页码，默认1
     * @param pageSize 每页条数，默认10
     * @param search 搜索关键词（可选，传空字符串忽略）
     * @param position 位置筛选（可选，传空字符串忽略）
     */
    suspend fun getStockList(
        curPage: Int = 1,
        pageSize: Int = 10,
        search: String = "",
        position: String = ""
    ): Result<StockPageResponse> {
        val url = "${ApiConfig.BASE_URL}/api/supply/stock/page"

        // curPage and pageSize are always sent. Empty search or position values are left out of
        // the query instead of being sent as blanks.
        val params = mutableMapOf<String, String>()
        params["curPage"] = curPage.toString()
        params["pageSize"] = pageSize.toString()
        if (search.isNotEmpty()) params["search"] = search
        if (position.isNotEmpty()) params["position"] = position

        return HttpClient.getData(
            url = url,
            params = params,
            needToken = true
        ) { dataJson ->
            parseStockPageResponse(dataJson)
        }
    }

    private fun parseStockPageResponse(json: JSONObject?): StockPageResponse? {
        // A missing data object yields null rather than an empty page.
        if (json == null) return null
        return try {
            // 解析 records 数组
            val recordsArray = json.optJSONArray("records")
            val records = mutableListOf<StockItem>()
            // If there is no records array, the page has an empty records list and this is not
            // treated as an error.
            if (recordsArray != null) {
                for (i in 0 until recordsArray.length()) {
                    // getJSONObject throws when an element is not an object, which sends the whole
                    // page to the catch below.
                    val item = recordsArray.getJSONObject(i)
                    // Stock is read once so that curQuantity starts equal to it.
                    val stock = item.optInt("stock", 0)
                    // Missing fields fall back to 0, "" or false, but valid defaults to true. For
                    // example, {"stock":5} gives stock 5 and curQuantity 5.
                    records.add(StockItem(
                        id = item.optInt("id", 0),
                        goodsSn = item.optString("goodsSn", ""),
                        position = item.optString("position", ""),
                        stock = stock,
                        warehouseId = item.optInt("warehouseId", 0),
                        userId = item.optInt("userId", 0),
                        addTime = item.optString("addTime", ""),
                        updateTime = item.optString("updateTime", ""),
                        consumeStatus = item.optBoolean("consumeStatus", false),
                        dataFrom = item.optString("dataFrom", ""),
                        valid = item.optBoolean("valid", true),
                        curQuantity = stock  // 默认盘点数等于库存数
                    ))
                }
            }

            // orders is always empty whatever the JSON holds. Missing paging fields default to
            // page 1 and size 10.
            StockPageResponse(
                curPage = json.optInt("curPage", 1),
                current = json.optInt("current", 1),
                hitCount = json.optBoolean("hitCount", false),
                optimizeCountSql = json.optBoolean("optimizeCountSql", true),
                orders = emptyList(),
                pageSize = json.optInt("pageSize", 10),
                pages = json.optInt("pages", 0),
                records = records,
                searchCount = json.optBoolean("searchCount", true),
                size = json.optInt("size", 10),
                total = json.optInt("total", 0)
            )
        } catch (e: Exception) {
            // Any parse failure is printed and turns into a null page instead of propagating.
            e.printStackTrace()
            null
        }
    }
}
