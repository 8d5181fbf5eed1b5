/*
 * Fetches the warehouse list from the supply API and turns the JSON reply into Warehouse objects.
 * getWarehouseList builds the URL, hands HttpClient.getData a parser lambda, and folds the
 * resulting Result so callers get a plain list. parseWarehouseList takes its array from "list" if
 * present, otherwise from "records", "data" or "items", and maps every element the same way.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.model.Warehouse
import com.obvetor.erp.network.HttpClient
import org.json.JSONArray
import org.json.JSONObject

class WarehouseRepository {
    
    
    /**
     * Get warehouse list from API: /api/supply/bsWarehouse/list
     * Returns an empty list when the request or parsing fails.
     */
    suspend fun getWarehouseList(): List<Warehouse> {
        val url = "${ApiConfig.BASE_URL}/api/supply/bsWarehouse/list"
        
        // When the body is null the parser returns null, and onSuccess turns that into an empty
        // list, so callers never receive null.
        return HttpClient.getData(url, null, true) { json ->
            parseWarehouseList(json)
        }.fold(
            onSuccess = { warehouses -> warehouses ?: emptyList() },
            onFailure = { emptyList() }
        )
    }
    
    private fun parseWarehouseList(json: JSONObject?): List<Warehouse>? {
        if (json == null) return null
        return try {
            val warehouses = mutableListOf<Warehouse>()
            
            json.let {
                
                // Try "list" field first
                if (it.optJSONArray("list") != null) {
                    val list = it.optJSONArray("list")!!
                    for (i in 0 until list.length()) {
                        // getJSONObject throws if an element is not an object, and the catch below
                        // then drops every warehouse already parsed and returns an empty list.
                        val item = list.getJSONObject(i)
                        warehouses.add(
                            Warehouse(
                                id = item.optInt("id", 0),
                                name = item.optString("name", ""),
                                code = item.optString("code"),
                                address = item.optString("address")
                            )
                        )
                    }
                } 
                // Fallback: read "list" directly when it is a JSONArray
                else if (it.has("list") && it.get("list") is JSONArray) {
                    val list = it.getJSONArray("list")
                    for (i in 0 until list.length()) {
                        val item = list.getJSONObject(i)
                        warehouses.add(
                            Warehouse(
                                id = item.optInt("id", 0),
                                name = item.optString("name", ""),
                                code = item.optString("code"),
                                address = item.optString("address")
                            )
                        )
                    }
                }
                // Fallback: try common paginated response fields
                else {
                    // The elvis chain takes the first key that holds an array, so a reply with
                    // both "records" and "data" yields only records. If none match, the result
                    // stays empty without an error.
                    val records = it.optJSONArray("records") ?: it.optJSONArray("data") ?: it.optJSONArray("items")
                    if (records != null) {
                        for (i in 0 until records.length()) {
                            val item = records.getJSONObject(i)
                            warehouses.add(
                                Warehouse(
                                    id = item.optInt("id", 0),
                                    name = item.optString("name", ""),
                                    code = item.optString("code"),
                                    address = item.optString("address")
                                )
                            )
                        }
                    }
                }
            }
            
            warehouses
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}
