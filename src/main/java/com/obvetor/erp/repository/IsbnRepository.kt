package com.obvetor.erp.repository

import android.util.Log
import com.obvetor.erp.config.ApiConfig
import androidx.compose.ui.graphics.Color
import com.obvetor.erp.model.AssessItem
import com.obvetor.erp.model.AssessResult
import com.obvetor.erp.model.IsbnEntity
import com.obvetor.erp.network.HttpClient
import java.io.File
import org.json.JSONObject

/**
 * 图书消息 Repository
 */
class IsbnRepository {
    
    /**
     * Collapses every failure to null and drops the cause, so callers that need the not-found
     * message should call getByIsbnResult instead.
     */
    suspend fun getByIsbn(isbn: String): IsbnEntity? {
        return getByIsbnResult(isbn).getOrNull()
    }
    
    suspend fun getByIsbnResult(isbn: String): Result<IsbnEntity> {
        val url = "${ApiConfig.BASE_URL}/api/isbn/getByIsbn"
        val params = mapOf("isbn" to isbn)
        
        // The parser returns null for null JSON or a parse exception. mapCatching turns that null
        // into a failed Result carrying the not-found message, so a successful Result always holds
        // a non-null entity.
        return HttpClient.getData(url, params, needToken = true) { json ->
            parseIsbnEntity(json)
        }.mapCatching {
            it ?: throw Exception("未找到该ISBN的图书信息")
        }
    }

    /**
     * 修改/补录图书
     * 接口：POST /api/isbn/modifyIsbn
     */
    suspend fun modifyIsbn(isbnData: Map<String, Any?>): Boolean {
        val url = "${ApiConfig.BASE_URL}/api/isbn/modifyIsbn"
        // Null values are removed first, so the later !! cannot throw, and absent fields are
        // omitted from the body. For example, {title=A, price=null} is sent as {title=A} only.
        val body = isbnData.filterValues { it != null }.mapValues { it.value!! }
        // The parser ignores the payload and always yields true, so any success becomes true and
        // any failed Result becomes false through the elvis operator.
        val result = HttpClient.postData(url, body = body, needToken = true) { true }
        return result.getOrNull() ?: false
    }

    /**
     * 上传/更新实物图库存
     * 接口：POST /api/supply/stock/realImageStock
     */
    suspend fun realImageStock(stockData: Map<String, Any?>): Boolean {
        val url = "${ApiConfig.BASE_URL}/api/supply/stock/realImageStock"
        // Same null filtering as modifyIsbn: keys whose value is null are not sent at all.
        val body = stockData.filterValues { it != null }.mapValues { it.value!! }
        val result = HttpClient.postData(url, body = body, needToken = true) { true }
        return result.getOrNull() ?: false
    }

    /**
     * 评估接口
     * 接口：GET /api/isbn/assess?isbn=xxx
     */
    suspend fun assess(isbn: String): AssessResult? {
        val url = "${ApiConfig.BASE_URL}/api/isbn/assess"
        val params = mapOf("isbn" to isbn)
        
        val result = HttpClient.getData(url, params, needToken = true) { json ->
            parseAssessResult(json)
        }
        // Both a request failure and a null result from the parser come back to the caller as
        // null.
        return result.getOrNull()
    }

    private fun parseAssessResult(json: JSONObject?): AssessResult? {
        // 依次查找第一个非空白字符串值
        fun optStr(root: JSONObject, vararg keys: String): String? {
            // Keys are tried in order, and a present but blank value falls through to the next
            // key. For example, {"isbn":"  ","goodsSn":"978"} yields "978". JSON null is skipped
            // by isNull.
            for (k in keys) if (root.has(k) && !root.isNull(k)) root.optString(k, "").trim().takeIf { it.isNotBlank() }?.let { return it }
            return null
        }
        // 依次查找第一个有效数值
        fun optDouble(root: JSONObject, vararg keys: String): Double? {
            // optDouble returns NaN when the value is missing or not numeric, so NaN serves as the
            // "absent" marker and the next key is tried.
            for (k in keys) if (root.has(k)) root.optDouble(k, Double.NaN).takeIf { !it.isNaN() }?.let { return it }
            return null
        }

        if (json == null) return null
        return try {
            // Accepts both a wrapped {"data":{...}} response and a bare object with the fields at
            // the top level.
            val data = json.optJSONObject("data") ?: json
            // 尝试多个可能的字段名
            var pubDate: String? = null
            // Unlike optStr, a blank value is stored and the search continues. If every present
            // key is blank, pubDate ends as "" (the trimmed last one) rather than null.
            for (key in listOf("pubdate", "pubDate", "publicationDate", "publishDate", "publication_date", "pub_date", "date")) {
                if (!data.has(key)) continue
                val value = data.opt(key)
                if (value == null || value == JSONObject.NULL) continue
                val strValue = value.toString().trim()
                pubDate = strValue
                if (strValue.isNotBlank()) break
            }
            
            // isbn and title default to "" rather than null, and imagesLarge falls back to cover
            // when no imagesLarge value is present.
            AssessResult(
                isbn = optStr(data, "isbn", "goodsSn") ?: "",
                title = optStr(data, "title", "bookTitle", "goodsName") ?: "",
                author = optStr(data, "author", "authorName"),
                publisher = optStr(data, "publisher", "publisherName"),
                price = optDouble(data, "price", "singlePrice"),
                cover = optStr(data, "cover"),
                imagesLarge = optStr(data, "imagesLarge", "cover"),
                pubDate = pubDate,
                humanPrice = optDouble(data, "humanPrice"),
                marketingTrend = optStr(data, "marketingTrend"),
                color = optStr(data, "color"),
                recycle = if (data.has("recycle")) data.optBoolean("recycle") else null,
                priceDifference = optStr(data, "priceDifference"),
                items = data.optJSONArray("items")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }.map { item ->
                        AssessItem(
                            text = item.optString("text"),
                            // An unparsable colour falls back to gray, as on the result card.
                            color = try {
                                // optString returns "" when color is missing, which parseColor
                                // rejects, so a missing colour also ends up gray.
                                Color(android.graphics.Color.parseColor(item.optString("color")))
                            } catch (e: Exception) {
                                Color.Gray
                            }
                        )
                    }
                } ?: emptyList(),
                selectedItem = optStr(data, "selectedItem")
            )
        } catch (e: Exception) {
            // Any exception from the parse is logged here, and null is returned, which assess
            // passes on to its caller.
            android.util.Log.e("IsbnRepository", "parseAssessResult: ${e.message}", e)
            null
        }
    }

    /**
     * Every field is nullable, because parseOcrResult maps blank strings and non-numeric prices to
     * null.
     */
    data class OcrResult(
        val title: String? = null,
        val author: String? = null,
        val publisher: String? = null,
        val pubDate: String? = null,
        val isbn: String? = null,
        val price: Double? = null
    )

    /**
     * 版权页 OCR 识别：上传图片，返回结构化书籍信息
     * 接口：POST /api/isbn/versionPageOcr，form-data file=图片文件
     */
    suspend fun versionPageOcr(file: File): OcrResult? {
        val url = "${ApiConfig.BASE_URL}/api/isbn/versionPageOcr"
        /**
         * Sends the image as multipart form data under the field name "file"; failures and parse
         * nulls both become null.
         */
        return HttpClient.uploadFileData(url, file, fieldName = "file", needToken = true) { json ->
            parseOcrResult(json)
        }.getOrNull()
    }

    private fun parseOcrResult(json: JSONObject?): OcrResult? {
        if (json == null) return null
        return try {
            // Fields are read from the top level only, with no "data" unwrapping. A missing key
            // gives "" from optString, which takeIf then turns into null.
            OcrResult(
                title = json.optString("title").takeIf { it.isNotBlank() },
                author = json.optString("author").takeIf { it.isNotBlank() },
                publisher = json.optString("publisher").takeIf { it.isNotBlank() },
                pubDate = json.optString("pubDate").takeIf { it.isNotBlank() },
                isbn = json.optString("isbn").takeIf { it.isNotBlank() },
                price = json.optDouble("price", Double.NaN).takeIf { !it.isNaN() }
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    private fun parseIsbnEntity(json: JSONObject?): IsbnEntity? {
        if (json == null) return null
        return try {
            // 尝试多个可能的字段名
            val dateKeys = listOf("pubdate", "pubDate", "publicationDate", "publishDate", "publication_date", "pub_date", "date")
            var pubDateValue: String? = null
            for (key in dateKeys) {
                if (!json.has(key)) continue
                // 先检查字段是否存在且不为null
                val value = json.opt(key)
                if (value == null || value == JSONObject.NULL) continue
                val strValue = value.toString().trim()
                pubDateValue = strValue
                if (strValue.isNotBlank()) {
                    android.util.Log.d("IsbnRepository", "找到出版日期字段: $key = $strValue")
                    break
                }
            }
            
            // 如果顶层没有找到，尝试在 data 对象中查找
            if (pubDateValue == null && json.has("data")) {
                // This fallback runs only when no top-level date key held a non-null value. A
                // blank top-level value leaves pubDateValue as "", not null, which skips the data
                // lookup.
                val dataObj = json.optJSONObject("data")
                if (dataObj != null) {
                    for (key in dateKeys) {
                        if (!dataObj.has(key)) continue
                        val value = dataObj.opt(key)
                        if (value == null || value == JSONObject.NULL) continue
                        val strValue = value.toString().trim()
                        pubDateValue = strValue
                        if (strValue.isNotBlank()) {
                            android.util.Log.d("IsbnRepository", "在data对象中找到出版日期字段: $key = $strValue")
                            break
                        }
                    }
                }
            }
            android.util.Log.d("IsbnRepository", "解析出版日期结果: $pubDateValue")
            
            // The remaining fields come from the top-level object, not from data. price defaults
            // to 0.0, while the other doubles use NaN to mean null. The counts use -1 as a
            // sentinel, so any negative value also becomes null. author, publisher, cover and
            // imagesLarge become "" when absent.
            IsbnEntity(
                isbn = json.optString("isbn", ""),
                title = json.optString("title", ""),
                author = json.optString("author"),
                publisher = json.optString("publisher"),
                price = json.optDouble("price", 0.0),
                cover = json.optString("cover"),
                imagesLarge = json.optString("imagesLarge"),
                pubDate = pubDateValue,
                humanPrice = json.optDouble("humanPrice", Double.NaN).takeIf { !it.isNaN() },
                kfzMinPrice = json.optDouble("kfzMinPrice", Double.NaN).takeIf { !it.isNaN() },
                bsMinPrice = json.optDouble("bsMinPrice", Double.NaN).takeIf { !it.isNaN() },
                kfzStock = json.optInt("kfzStock", -1).takeIf { it >= 0 },
                kfzSoldRate = json.optDouble("kfzSoldRate", Double.NaN).takeIf { !it.isNaN() },
                kfzSellShopCount = json.optInt("kfzSellShopCount", -1).takeIf { it >= 0 },
                kfzSoldAvgPrice = json.optDouble("kfzSoldAvgPrice", Double.NaN).takeIf { !it.isNaN() },
                kfzSellAvgPrice = json.optDouble("kfzSellAvgPrice", Double.NaN).takeIf { !it.isNaN() },
                kfzLastSoldDay = json.optString("kfzLastSoldDay").takeIf { it.isNotBlank() },
                lastSaleDay = json.optString("lastSaleDay").takeIf { it.isNotBlank() },
                bs3mSale = json.optInt("bs3mSale", -1).takeIf { it >= 0 },
                bs3mSalePrice = json.optDouble("bs3mSalePrice", Double.NaN).takeIf { !it.isNaN() },
                bsStock = json.optInt("bsStock", -1).takeIf { it >= 0 },
                marketingTrend = json.optString("marketingTrend").takeIf { it.isNotBlank() }
            )
        } catch (e: Exception) {
            // Although the message mentions the publication date, this catch covers the whole
            // entity parse, and getByIsbnResult turns the resulting null into the not-found
            // failure.
            android.util.Log.e("IsbnRepository", "解析出版日期异常: ${e.message}", e)
            e.printStackTrace()
            null
        }
    }
}
