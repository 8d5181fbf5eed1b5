/*
 * Persists inventory lists as JSON, and a location input string, in one private SharedPreferences
 * file. init must run first: until it does, every save and clear is skipped and every load returns
 * an empty list or empty string. saveInventoryList and loadInventoryList are a matched pair, so a
 * field added to one must be read back under the same name by the other. The cacheKey parameter
 * lets callers keep several independent lists in the same file.
 */
package com.obvetor.erp.util

import android.content.Context
import android.content.SharedPreferences
import com.obvetor.erp.model.InventoryItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * 库存缓存管理器
 * 用于保存和恢复库存列表
 */
object InventoryCache {
    private const val PREF_NAME = "obvetor_inventory_cache"
    private const val KEY_INVENTORY_LIST = "inventory_list"
    private const val KEY_LOCATION_INPUT = "location_input"
    private const val KEY_MANUAL_OUT_LIST = "manual_out_list"
    
    /**
     * Stays null until init, and every accessor reaches it through safe calls, so earlier calls
     * fail quietly instead of throwing.
     */
    private var sharedPreferences: SharedPreferences? = null
    
    fun init(context: Context) {
        // Only the first context is used; later init calls keep the existing instance.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }
    
    /**
     * 保存库存列表
     */
    fun saveInventoryList(items: List<InventoryItem>, cacheKey: String = KEY_INVENTORY_LIST) {
        try {
            val jsonArray = JSONArray()
            items.forEach { item ->
                val jsonObject = JSONObject().apply {
                    put("isbn", item.isbn)
                    put("title", item.title)
                    put("author", item.author)
                    put("publisher", item.publisher)
                    // A null price is stored as JSON null, so loading can tell it apart from zero
                    // through isNull.
                    put("price", item.price ?: JSONObject.NULL)
                    put("bsMinPrice", item.bsMinPrice ?: JSONObject.NULL)
                    put("cover", item.cover)
                    put("imagesLarge", item.imagesLarge)
                    put("quantity", item.quantity)
                    // A null location is stored as an empty string, which loading turns back into
                    // null because it keeps only non-blank values.
                    put("location", item.location ?: "")
                    put("timestamp", item.timestamp)
                }
                jsonArray.put(jsonObject)
            }
            // apply writes to disk asynchronously; an exception while building the JSON skips the
            // write and leaves the previous list under this key.
            sharedPreferences?.edit()?.apply {
                putString(cacheKey, jsonArray.toString())
                apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * 加载库存列表
     */
    fun loadInventoryList(cacheKey: String = KEY_INVENTORY_LIST): List<InventoryItem> {
        return try {
            val jsonString = sharedPreferences?.getString(cacheKey, null) ?: return emptyList()
            if (jsonString.isBlank()) return emptyList()
            
            // Any malformed entry throws into the catch below, so the whole list loads as empty
            // rather than partially.
            val jsonArray = JSONArray(jsonString)
            val items = mutableListOf<InventoryItem>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                items.add(
                    InventoryItem(
                        isbn = jsonObject.optString("isbn", ""),
                        title = jsonObject.optString("title", ""),
                        author = jsonObject.optString("author"),
                        publisher = jsonObject.optString("publisher"),
                        price = if (jsonObject.isNull("price")) null else jsonObject.optDouble("price"),
                        bsMinPrice = if (jsonObject.isNull("bsMinPrice")) null else {
                            // optDouble yields NaN for a value that is not a number, which is
                            // mapped to null here.
                            val minPrice = jsonObject.optDouble("bsMinPrice")
                            if (minPrice.isNaN()) null else minPrice
                        },
                        cover = jsonObject.optString("cover"),
                        imagesLarge = jsonObject.optString("imagesLarge"),
                        quantity = jsonObject.optInt("quantity", 1),
                        location = jsonObject.optString("location").takeIf { it.isNotBlank() },
                        timestamp = jsonObject.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
            items
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
    
    /**
     * 清空库存列表
     */
    fun clearInventoryList(cacheKey: String = KEY_INVENTORY_LIST) {
        sharedPreferences?.edit()?.apply {
            remove(cacheKey)
            apply()
        }
    }
    
    /**
     * 保存库位输入
     */
    fun saveLocationInput(location: String) {
        sharedPreferences?.edit()?.apply {
            putString(KEY_LOCATION_INPUT, location)
            apply()
        }
    }
    
    /**
     * 加载库位输入
     */
    fun loadLocationInput(): String {
        return sharedPreferences?.getString(KEY_LOCATION_INPUT, "") ?: ""
    }
    
    /**
     * 清空库位输入
     */
    fun clearLocationInput() {
        sharedPreferences?.edit()?.apply {
            remove(KEY_LOCATION_INPUT)
            apply()
        }
    }
}
