/*
 * Wraps the print-logic HTTP endpoints under ApiConfig.BASE_URL for order lookup, shipping, pick
 * batches, courier settings, waybills and wait-print scanning. Each suspend method builds a URL
 * and a parameter or body map, hands it to HttpClient.getData or postData with a lambda that turns
 * the response data JSON into model objects, then reduces the returned Result to a value the
 * caller can use. The class has no fields, so its methods can be called in any order. Error
 * reporting differs by method: a Result, a ShipResult, a Boolean, a Pair with a message, or an
 * empty list, page or null. Parsing is tolerant: it tries several array keys and turns blank
 * strings into null.
 */
package com.obvetor.erp.repository

import android.util.Log
import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.model.OrderItem
import com.obvetor.erp.model.PickBatchDetailItem
import com.obvetor.erp.model.PickBatchItem
import com.obvetor.erp.model.PostSettingItem
import com.obvetor.erp.model.ShippingOrderResponse
import com.obvetor.erp.network.HttpClient
import com.obvetor.erp.network.PagedResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no fields; every method builds its whole request from its own arguments.
 */
class PrintLogicRepository {

    /**
     * 根据物流单号查询订单内容
     */
    suspend fun getByShippingNo(shippingNo: String): Result<ShippingOrderResponse> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/getByShippingNo"
        val params = mapOf("shippingNo" to shippingNo)

        // The parser returns null when the data is null or parsing throws, and the check below
        // turns that null into a failure.
        val result = HttpClient.getData(url, params, true) { dataJson ->
            parseShippingOrderResponse(dataJson)
        }
        
        return if (result.isSuccess) {
            result.getOrNull()?.let { response ->
                Result.success(response)
            } ?: Result.failure(Exception("未查询到订单数据"))
        } else {
            // A failed request is passed on with its original exception, so the caller sees the
            // message from HttpClient.
            Result.failure(result.exceptionOrNull()!!)
        }
    }

    /**
     * 发货
     */
    suspend fun shipOrder(shippingNo: String): ShipResult {
        val url = ApiConfig.BASE_URL + "/api/printLogic/deliver"
        val body = mapOf("shippingNo" to shippingNo)
        // The parser ignores the data and returns true, so only whether the request succeeded
        // matters.
        val result = HttpClient.postData(url, body, true, true) { dataJson ->
            true
        }
        // A failure becomes success=false with the exception message, or a generic text when that
        // message is null. Any success becomes success=true with a fixed text, whatever the
        // response held.
        return result.exceptionOrNull()?.let { ShipResult(false, it.message ?: "请求失败") } ?: ShipResult(true, "发货成功")
    }

    /**
     * Outcome of shipOrder. The message is nullable in the type, but shipOrder always fills it.
     */
    data class ShipResult(
        val success: Boolean,
        val message: String?
    )

    /**
     * 解析订单响应数据
     */
    private fun parseShippingOrderResponse(json: org.json.JSONObject?): ShippingOrderResponse? {
        /**
         * Null data yields null, which getByShippingNo reports as "no order found".
         */
        if (json == null) return null
        
        /**
         * Any exception while reading is logged and turns into null. One malformed order therefore
         * discards the whole response rather than being skipped.
         */
        return try {
            Log.d("PrintLogicRepository", "开始解析订单数据，JSON: $json")
            // orders 是数组
            val ordersArray = json.optJSONArray("orders")
            val orderList = mutableListOf<OrderItem>()
            
            if (ordersArray != null) {
                Log.d("PrintLogicRepository", "找到orders数组，长度: ${ordersArray.length()}")
                for (i in 0 until ordersArray.length()) {
                    // getJSONObject throws on a non-object entry, which sends control to the catch
                    // below.
                    val orderJson = ordersArray.getJSONObject(i)
                    val goodsSn = orderJson.optString("goodsSn", "")
                    val goodsName = orderJson.optString("goodsName", "")
                    val stock = orderJson.optInt("stock", 0)
                    Log.d("PrintLogicRepository", "解析订单项 $i: goodsSn='$goodsSn', goodsName='$goodsName', stock=$stock")
                    
                    // Optional strings become null when missing or blank, and missing numbers
                    // become 0. checkStock always starts at 0 whatever the response holds.
                    val orderItem = OrderItem(
                        goodsName = goodsName,
                        goodsSn = goodsSn,
                        imagesLarge = orderJson.optString("imagesLarge").ifBlank { null },
                        position = orderJson.optString("position").ifBlank { null },
                        singlePrice = orderJson.optDouble("singlePrice", 0.0),
                        stock = stock,
                        stockId = orderJson.optInt("stockId", 0),
                        checkStock = 0,
                        orderStatusDesc = orderJson.optString("orderStatusDesc").ifBlank { null }
                    )
                    orderList.add(orderItem)
                }
            } else {
                Log.w("PrintLogicRepository", "orders数组为空或不存在")
            }
            
            Log.d("PrintLogicRepository", "解析完成，订单数量: ${orderList.size}, goodsSn列表: ${orderList.map { it.goodsSn }}")
            
            // A missing or empty orders array still gives a non-null response with an empty list,
            // so getByShippingNo succeeds. shippingNo defaults to "".
            ShippingOrderResponse(
                orders = orderList,
                shippingNo = json.optString("shippingNo", ""),
                tradeStatusDesc = json.optString("tradeStatusDesc").ifBlank { null }
            )
        } catch (e: Exception) {
            android.util.Log.e("PrintLogicRepository", "解析订单数据异常: ${e.message}", e)
            e.printStackTrace()
            null
        }
    }

    /**
     * 拣集列表（接口返回结构未定，这里尝试兼容取数组字段）
     */
    suspend fun pickBatchList(
        warehouseId: Int,
        curPage: Int = 1,
        pageSize: Int = 100
    ): PagedResult<PickBatchItem> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/pickBatchList"
        // All query values are sent as strings.
        val params = mapOf(
            "warehouseId" to warehouseId.toString(),
            "curPage" to curPage.toString(),
            "pageSize" to pageSize.toString()
        )

        // Null data gives an empty page with total 0 rather than a failure.
        val result = HttpClient.getData(url, params, true) { dataJson ->
            if (dataJson == null) return@getData PagedResult<PickBatchItem>(emptyList(), 0L)

            // Takes the first array found among records, list and data. For example,
            // {"list":[...]} is read when records is absent.
            val recordsJson = dataJson.optJSONArray("records")
                ?: dataJson.optJSONArray("list")
                ?: dataJson.optJSONArray("data")
            val items = mutableListOf<PickBatchItem>()

            if (recordsJson != null) {
                for (i in 0 until recordsJson.length()) {
                    // Entries that are not objects are skipped, not fatal.
                    val obj = recordsJson.optJSONObject(i) ?: continue
                    items.add(
                        PickBatchItem(
                            pickBatch = obj.optString("pickBatch").ifBlank { null },
                            createPickBatchTime = obj.optString("createPickBatchTime").ifBlank { null },
                            pickCount = obj.optInt("pickCount", 0),
                            waitPickCount = obj.optInt("waitPickCount", 0),
                            pickSuccessCount = obj.optInt("pickSuccessCount", 0),
                            waitPrintCount = obj.optInt("waitPrintCount", 0),
                            sendToPrintCount = obj.optInt("sendToPrintCount", 0),
                            printedCount = obj.optInt("printedCount", 0)
                        )
                    )
                }
            }

            // Missing paging fields fall back to what is known. For example, a request for page 2
            // of size 100 answered with {"records":[a,b,c]} gives total 3, curPage 2, pageSize
            // 100.
            PagedResult(
                records = items,
                total = dataJson.optLong("total", items.size.toLong()),
                curPage = dataJson.optInt("curPage", curPage),
                pageSize = dataJson.optInt("pageSize", pageSize)
            )
        }

        // Any failure becomes an empty page; its other fields take PagedResult's own defaults.
        return result.getOrNull() ?: PagedResult(emptyList())
    }

    /**
     * 拣集商品详情
     */
    suspend fun pickBatchDetail(pickBatch: String): List<PickBatchDetailItem> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/pickBatchDetail"
        val params = mapOf("pickBatch" to pickBatch)

        // Tries the "array" key first, then "records", before the single-object fallback below.
        val result = HttpClient.getData(url, params, true) { dataJson ->
            // 依次尝试 array、records 数组，否则尝试把 data 直接当数组
            val recordsJson =
                dataJson?.optJSONArray("array")
                    ?: dataJson?.optJSONArray("records")
                    ?: (dataJson?.opt("records") as? org.json.JSONArray)
                    ?: (if (dataJson != null && dataJson.toString().startsWith("[")) JSONArray(dataJson.toString()) else null)
            
            // Each entry is read with getJSONObject, so a non-object entry throws inside the
            // parser instead of being skipped.
            if (recordsJson != null) {
                    (0 until recordsJson.length()).map { i ->
                        val obj = recordsJson.getJSONObject(i)
                        // 兼容 pickStatus 是对象或字符串的情况
                        val pickStatusObj = obj.optJSONObject("pickStatus")
                        // id becomes null when missing or 0. stock and orderNum are null only when
                        // the key is absent; a present non-numeric value reads as 0.
                        PickBatchDetailItem(
                            id = obj.optInt("id", 0).takeIf { it != 0 },
                            position = obj.optString("position").ifBlank { null },
                            goodsSn = obj.optString("goodsSn").ifBlank { null },
                            barcode = obj.optString("barcode").ifBlank { null },
                            stock = if (obj.has("stock")) obj.optInt("stock") else null,
                            // pickStatus 可能是对象 {name: ...} 或字符串
                            pickStatus = when {
                                // An object-form status yields its name as it is, even when blank,
                                // while the string form is blanked to null. For example,
                                // {"pickStatus":{"name":""}} gives "", but {"pickStatus":""} gives
                                // null.
                                pickStatusObj != null -> pickStatusObj.optString("name")
                                else -> obj.optString("pickStatus").ifBlank { null }
                            },
                            pickStatusDesc = obj.optString("pickStatusDesc").ifBlank { null },
                            pickStatusColor = obj.optString("pickStatusColor").ifBlank { null },
                            pickBatch = obj.optString("pickBatch").ifBlank { null },
                            goodsName = obj.optString("goodsName").ifBlank { null },
                            author = obj.optString("author").ifBlank { null },
                            imagesLarge = obj.optString("imagesLarge").ifBlank { null },
                            postNo = obj.optString("postNo").ifBlank { null },
                            commodityWaybillNo = obj.optString("commodityWaybillNo").ifBlank { null },
                            act1688SkuCode = obj.optString("act1688SkuCode").ifBlank { null },
                            sku = obj.optString("sku").ifBlank { null },
                            skuAttribute = obj.optString("skuAttribute").ifBlank { null },
                            orderNum = if (obj.has("orderNum")) obj.optInt("orderNum") else null,
                            pickStatusNote = obj.optString("pickStatusNote").ifBlank { null }
                        )
                    }
                } else if (dataJson != null && dataJson.has("id")) {
                    // 如果 data 直接就是一个对象，兼容单对象情况
                    val obj = dataJson
                    // The single-object fallback applies only when the data has an "id" key.
                    listOf(
                        PickBatchDetailItem(
                            id = obj.optInt("id", 0).takeIf { it != 0 },
                            position = obj.optString("position").ifBlank { null },
                            goodsSn = obj.optString("goodsSn").ifBlank { null },
                            barcode = obj.optString("barcode").ifBlank { null },
                            stock = if (obj.has("stock")) obj.optInt("stock") else null,
                            pickStatus = obj.optJSONObject("pickStatus")?.optString("name") ?: obj.optString("pickStatus").ifBlank { null },
                            pickStatusDesc = obj.optString("pickStatusDesc").ifBlank { null },
                            pickStatusColor = obj.optString("pickStatusColor").ifBlank { null },
                            pickBatch = obj.optString("pickBatch").ifBlank { null },
                            goodsName = obj.optString("goodsName").ifBlank { null },
                            author = obj.optString("author").ifBlank { null },
                            imagesLarge = obj.optString("imagesLarge").ifBlank { null },
                            postNo = obj.optString("postNo").ifBlank { null },
                            commodityWaybillNo = obj.optString("commodityWaybillNo").ifBlank { null },
                            act1688SkuCode = obj.optString("act1688SkuCode").ifBlank { null },
                            sku = obj.optString("sku").ifBlank { null },
                            skuAttribute = obj.optString("skuAttribute").ifBlank { null },
                            orderNum = if (obj.has("orderNum")) obj.optInt("orderNum") else null,
                            pickStatusNote = obj.optString("pickStatusNote").ifBlank { null }
                        )
                    )
                } else {
                    // Data with neither a recognised array nor an "id" key gives an empty list.
                    emptyList()
                }
        }

        // A request failure is indistinguishable from an empty batch for the caller.
        return result.getOrNull() ?: emptyList()
    }

    /**
     * 修改商品拣集状态接口
     * @param stockId 库存ID
     * @param pickStatus 拣集状态（pickStatus）
     * @return 是否成功
     */
    suspend fun updatePickStatus(stockId: Int, pickStatus: String): Boolean {
        val url = ApiConfig.BASE_URL + "/api/printLogic/updatePickStatus"
        // Both values go as query parameters on a GET, with stockId turned into a string.
        val params = mapOf(
            "stockId" to stockId.toString(),
            "pickStatus" to pickStatus
        )

        // The data is ignored; only success matters.
        val result = HttpClient.getData(url, params, true) { _ ->
            true
        }

        // True only when the request succeeded. A failure returns false and its message is
        // dropped.
        return result.getOrNull() == true
    }

    /**
     * 获取快递规则列表
     * GET /api/printLogic/getEnablePostSetting
     */
    suspend fun getEnablePostSetting(): List<PostSettingItem> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/getEnablePostSetting"
        // No query parameters are sent.
        val result = HttpClient.getData(url, null, true) { dataJson ->
            // 兼容多种返回格式：array、records、list、data 数组字段
            val arr: JSONArray? = dataJson?.optJSONArray("array")
                ?: dataJson?.optJSONArray("records")
                ?: (if (dataJson != null && dataJson.has("list")) dataJson.optJSONArray("list") else null)
                ?: (dataJson?.opt("data") as? JSONArray)
            // Array keys are tried in order: array, records, list, then a "data" value that is
            // itself an array.
            if (arr != null) {
                (0 until arr.length()).map { i ->
                    val item = arr.getJSONObject(i)
                    // serviceName falls back to branchName, then to null if both are blank. For
                    // example, {"serviceName":"","branchName":"B"} gives serviceName "B" and
                    // branchName "B".
                    PostSettingItem(
                        id = item.optString("id").ifBlank { null },
                        serviceName = item.optString("serviceName").ifBlank { item.optString("branchName") }.ifBlank { null },
                        branchName = item.optString("branchName").ifBlank { null }
                    )
                }
            } else if (dataJson != null && dataJson.has("id")) {
                // A single object carrying "id" is wrapped as a one-item list.
                listOf(
                    PostSettingItem(
                        id = dataJson.optString("id").ifBlank { null },
                        serviceName = dataJson.optString("serviceName").ifBlank { dataJson.optString("branchName") }.ifBlank { null },
                        branchName = dataJson.optString("branchName").ifBlank { null }
                    )
                )
            } else {
                emptyList()
            }
        }
        return result.getOrNull() ?: emptyList()
    }

    /**
     * 获取拣集云打印快递单号
     * POST /api/printLogic/wayBillGet
     * Body: { "stockIds": [[stockId1], [stockId2], ...], "postId": "快递ID" }
     */
    suspend fun wayBillGet(
        stockIds: List<List<Int>>,
        postId: String
    ): org.json.JSONObject? {
        val url = ApiConfig.BASE_URL + "/api/printLogic/wayBillGet"
        // Each stockId sits in its own inner list, as the caller supplies it.
        val body = mapOf(
            "stockIds" to stockIds,
            "postId" to postId
        )
        // The parser passes the data object through untouched.
        val result = HttpClient.postData(url, body, true) { dataJson ->
            // 返回原始JSON对象，让调用者处理
            dataJson
        }
        // Null stands both for a failed request and for a success with no data, so callers cannot
        // tell them apart.
        return result.getOrNull()
    }

    /**
     * 获取快递单号并发货
     * POST /api/printLogic/wayBillGetAndSend
     * goodsSn: 订单号（必传）
     * pickBatch: 拣集批次签（必传）
     * postId: 快递服务（必传，快递ID）
     */
    suspend fun wayBillGetAndSend(
        goodsSn: String,
        pickBatch: String,
        postId: String
    ): Result<org.json.JSONObject?> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/wayBillGetAndSend"
        val body = mapOf(
            "goodsSn" to goodsSn,
            "pickBatch" to pickBatch,
            "postId" to postId
        )
        // The Result is returned unchanged, so the caller sees the failure exception or the raw
        // data object.
        return HttpClient.postData(url, body, true, true) { dataJson ->
            dataJson
        }
    }

    /**
     * 扫码设置待打印（拣集工作台）
     * @param code 条码或订单号
     * @param warehouseId 当前仓库ID，为空时不传
     * @param pickBatch 当前拣集批次签名，为空或空白时不传
     * @return Pair<是否成功, 返回信息(message优先)>
     */
    suspend fun scanSetWaitPrint(
        code: String,
        warehouseId: Int?,
        pickBatch: String?
    ): Pair<Boolean, String> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/scanSetWaitPrint"
        // The map is mutable so that the optional keys below can be added only when present.
        val body = mutableMapOf<String, Any>("code" to code)
        // A null warehouseId leaves the key out of the body.
        warehouseId?.let { body["warehouseId"] = it }
        // Null, empty or blank batch names are all left out.
        if (pickBatch != null && pickBatch.isNotBlank()) {
            body["pickBatch"] = pickBatch
        }
        val result = HttpClient.postData(url, body, true) { dataJson ->
            dataJson
        }
        return if (result.isSuccess) {
            val json = result.getOrNull()
            // Success comes from the data's own "success" flag. A successful request whose data
            // lacks the flag, or has no data, counts as false.
            val success = json?.optBoolean("success", false) == true
            // The server's message is preferred. When it is blank, a fixed text is picked
            // according to success.
            val msg = json?.optString("message")?.takeIf { it.isNotBlank() }
                ?: (if (success) "出库成功" else "未匹配到可设为待打印的库存或已为待打印")
            Pair(success, msg)
        } else {
            // A failed request always gives false, with the exception message or a generic text.
            val msg = result.exceptionOrNull()?.message?.takeIf { it.isNotBlank() } ?: "请求失败"
            Pair(false, msg)
        }
    }

    /**
     * 待打印列表
     * GET /api/printLogic/pickWaitPrintList
     * @param warehouseId 仓库id（可选）
     * @return 待打印列表（字段结构同拣集商品详情）
     */
    suspend fun pickWaitPrintList(warehouseId: Int? = null): List<PickBatchDetailItem> {
        val url = ApiConfig.BASE_URL + "/api/printLogic/pickWaitPrintList"
        // Without a warehouse, no parameters are sent at all.
        val params = if (warehouseId != null) mapOf("warehouseId" to warehouseId.toString()) else null
        // Only the "array" and "records" keys are read, and there is no single-object fallback.
        // Fields such as pickStatusDesc, postNo and orderNum are not passed here, so they take
        // PickBatchDetailItem's defaults.
        val result = HttpClient.getData(url, params, true) { dataJson ->
            val recordsJson =
                dataJson?.optJSONArray("array")
                    ?: dataJson?.optJSONArray("records")
            if (recordsJson != null) {
                (0 until recordsJson.length()).map { i ->
                    val obj = recordsJson.getJSONObject(i)
                    PickBatchDetailItem(
                        id = obj.optInt("id", 0).takeIf { it != 0 },
                        position = obj.optString("position").ifBlank { null },
                        goodsSn = obj.optString("goodsSn").ifBlank { null },
                        barcode = obj.optString("barcode").ifBlank { null },
                        stock = if (obj.has("stock")) obj.optInt("stock") else null,
                        pickStatus = obj.optJSONObject("pickStatus")?.optString("name") ?: obj.optString("pickStatus").ifBlank { null },
                        pickBatch = obj.optString("pickBatch").ifBlank { null },
                        goodsName = obj.optString("goodsName").ifBlank { null },
                        author = obj.optString("author").ifBlank { null },
                        imagesLarge = obj.optString("imagesLarge").ifBlank { null }
                    )
                }
            } else emptyList()
        }
        // Failures and empty responses both give an empty list.
        return result.getOrNull() ?: emptyList()
    }
}
