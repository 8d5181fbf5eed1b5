package com.obvetor.erp.repository

import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.network.HttpClient

class StockRepository {

    /**
     * 提交入库单
     * @param items 盘点记录列表
     * @param warehouseId 仓库ID
     * @return 提交成功返回 true，失败返回 false
     */
    suspend fun submitStock(
        items: List<InventoryItem>,
        warehouseId: Int
    ): Boolean {
        val url = "${ApiConfig.BASE_URL}/api/supply/stock/submit"

        val bodyMap = mutableMapOf<String, Any>()
        bodyMap["warehouseId"] = warehouseId
        // A null price is sent as 0.0.
        bodyMap["items"] = items.map { item ->
            val map = mutableMapOf<String, Any>(
                "isbn" to item.isbn,
                "quantity" to item.quantity,
                "price" to (item.price ?: 0.0)
            )
            // location 非空时才提交
            if (!item.location.isNullOrBlank()) {
                // A null or blank location leaves the key out entirely rather than sending an
                // empty string.
                map["location"] = item.location
            }
            map
        }

        // Any request failure becomes false, so callers cannot tell one failure cause from
        // another.
        return HttpClient.postData(
            url = url,
            body = bodyMap,
            needToken = true
        ) { _ ->
            // 请求成功即返回 true
            true
        }.getOrNull() ?: false
    }

    /**
     * 出库提交
     * @param items 盘点记录列表
     * @param warehouseId 仓库ID
     * @return 提交成功返回 true，失败返回 false
     */
    suspend fun submitOutWarehouse(
        items: List<InventoryItem>,
        warehouseId: Int,
        curQuantityMap: Map<String, Pair<Int, Int>>? = null  // "ISBN@location" -> (stock, curQuantity)
    ): Boolean {
        val url = "${ApiConfig.BASE_URL}/api/supply/stock/outWarehouse"

        val bodyMap = mutableMapOf<String, Any>()
        bodyMap["warehouseId"] = warehouseId
        bodyMap["items"] = items.map { item ->
            val map = mutableMapOf<String, Any>(
                "isbn" to item.isbn,
                "quantity" to item.quantity,
                "price" to (item.price ?: 0.0)
            )
            if (!item.location.isNullOrBlank()) {
                map["location"] = item.location
            }
            // 添加 stock 和 curQuantity 字段
            val stockInfo = curQuantityMap?.get("${item.isbn}@${item.location}")
            // Stock and curQuantity are sent only when the map has an entry for this ISBN and
            // location; first is stock, second is curQuantity.
            if (stockInfo != null) {
                map["stock"] = stockInfo.first
                map["curQuantity"] = stockInfo.second
            }
            map
        }

        return HttpClient.postData(
            url = url,
            body = bodyMap,
            needToken = true
        ) { _ ->
            true
        }.getOrNull() ?: false
    }

    /**
     * 调用货架位置 positionPanZero 接口
     * @param warehouseId 仓库ID
     * @param position 货架位置
     * @return Result<Int?> 接口返回的 value，缺失时为 null
     */
    suspend fun positionPanZero(
        warehouseId: Int,
        position: String
    ): Result<Int?> {
        val url = "${ApiConfig.BASE_URL}/api/supply/stock/positionPanZero"

        // The position is trimmed so that surrounding spaces do not reach the server.
        val body = mapOf(
            "warehouseId" to warehouseId,
            "position" to position.trim()
        )

        return HttpClient.postData(
            url = url,
            body = body,
            needToken = true
        ) { dataJson ->
            if (dataJson != null && dataJson.has("value")) {
                // Missing data or a missing value gives success with null; a value that is not a
                // number gives 0 through optInt.
                dataJson.optInt("value")
            } else null
        }
    }
}
