/*
 * Keeps products in an in-memory mutable list, and every lookup and edit works on that list
 * directly. getProducts wraps the list in a one-shot flow, so it does not re-emit when the list
 * changes later.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.model.Product
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 产品数据仓库
 */
class ProductRepository {

    // 本地缓存
    private val products = mutableListOf<Product>()

    /**
     * 获取所有产品
     */
    fun getProducts(): Flow<List<Product>> = flowOf(products)

    /**
     * 根据条形码查询产品
     */
    fun getProductByBarcode(barcode: String): Product? {
        // Returns the earliest-added product with this barcode, or null when none matches.
        return products.find { it.barcode == barcode }
    }

    /**
     * 添加产品
     */
    fun addProduct(product: Product) {
        // Nothing checks for an existing id or barcode, so duplicates can be added.
        products.add(product)
    }

    /**
     * 更新产品
     */
    fun updateProduct(product: Product) {
        val index = products.indexOfFirst { it.id == product.id }
        // An unknown id gives index -1, so the product is neither replaced nor added.
        if (index != -1) {
            products[index] = product
        }
    }

    /**
     * 删除产品
     */
    fun deleteProduct(productId: String) {
        // Removes every entry with this id, not only the first one; an unknown id changes nothing.
        products.removeAll { it.id == productId }
    }

    /**
     * 从服务器获取产品数据（尚未实现，返回空列表）
     */
    suspend fun fetchProductsFromServer(): List<Product> {
        // TODO: 实现 API 调用
        return emptyList()
    }

    /**
     * 保存产品到服务器（尚未实现）
     */
    suspend fun saveProductToServer(product: Product) {
        // TODO: 实现 API 调用
    }
}
