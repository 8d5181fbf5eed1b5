/*
 * Holds the list of books scanned for a manual stock-out, keeps it in InventoryCache under the
 * "manual_out" key, and submits it to StockRepository. The init block reloads the saved list.
 * Scans, quantity edits and removals each replace the whole list and save it again. Entries are
 * matched by ISBN plus location, and a blank location counts as no location. isLoading is true
 * only while a scan lookup or a submission is running.
 */
package com.obvetor.erp.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.repository.IsbnRepository
import com.obvetor.erp.repository.StockRepository
import com.obvetor.erp.util.InventoryCache
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ManualOutViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = IsbnRepository()
    private val stockRepository = StockRepository()
    
    /**
     * Kept sorted newest timestamp first, and each change assigns a new list so collectors see it.
     */
    private val _inventoryList = MutableStateFlow<List<InventoryItem>>(emptyList())
    val inventoryList: StateFlow<List<InventoryItem>> = _inventoryList.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    init {
        // Must run before loadFromCache, which reads through the same cache.
        InventoryCache.init(application)
        loadFromCache()
    }
    
    private fun loadFromCache() {
        val items = InventoryCache.loadInventoryList("manual_out")
        _inventoryList.value = items.sortedByDescending { it.timestamp }
    }
    
    private fun saveToCache() {
        InventoryCache.saveInventoryList(_inventoryList.value, "manual_out")
    }
    
    /**
     * 扫描条形码，添加到列表
     */
    fun scanBarcode(isbn: String, location: String? = null, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 检查是否已存在
                val currentLocation = location?.takeIf { it.isNotBlank() }
                // The match uses ISBN and the normalized location, so scanning ISBN A with
                // location "  " adds to an existing A entry whose location is null.
                val existingItem = _inventoryList.value.find { it.isbn == isbn && it.location == currentLocation }
                
                // For an existing entry, quantity goes from, say, 2 to 3 through updateQuantity,
                // which also saves the cache. The timestamp is left unchanged, so the entry keeps
                // its position.
                if (existingItem != null) {
                    // 已存在，数量+1
                    updateQuantity(isbn, existingItem.quantity + 1, currentLocation)
                    onResult(true, "《${existingItem.title}》数量+1")
                } else {
                    // 不存在，查询ISBN信息
                    val localItem = repository.getByIsbn(isbn)
                    
                    // A null lookup result means no record was found, so nothing is added and the
                    // callback reports failure.
                    if (localItem != null) {
                        // 查到记录
                        val newItem = InventoryItem(
                            isbn = localItem.isbn,
                            title = localItem.title,
                            author = localItem.author,
                            publisher = localItem.publisher,
                            price = localItem.price,
                            bsMinPrice = localItem.bsMinPrice,
                            cover = localItem.cover,
                            imagesLarge = localItem.imagesLarge,
                            quantity = 1,
                            location = currentLocation,
                            timestamp = System.currentTimeMillis()
                        )
                        // The new item carries the current time, so after sorting it sits at the
                        // top of the list.
                        _inventoryList.value = (listOf(newItem) + _inventoryList.value)
                            .sortedByDescending { it.timestamp }
                        saveToCache()
                        onResult(true, "添加成功: ${localItem.title}")
                    } else {
                        // 未找到，报错
                        onResult(false, "未找到ISBN: $isbn")
                    }
                }
            } catch (e: Exception) {
                // Any exception from the lookup is reported through the callback, and the list is
                // left as it was before the scan.
                onResult(false, "网络错误: ${e.message}")
            } finally {
                // Runs on success, failure and early exit alike, so the loading flag is always
                // reset.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 更新商品数量（根据ISBN和Location定位）
     */
    fun updateQuantity(isbn: String, newQuantity: Int, location: String? = null) {
        // A quantity of zero or less deletes the entry, so lowering 1 to 0 removes it.
        if (newQuantity <= 0) {
            removeItem(isbn, location)
            return
        }
        val currentLocation = location?.takeIf { it.isNotBlank() }
        // Only entries matching both ISBN and location are changed. If none match, the same
        // contents are still saved.
        _inventoryList.value = _inventoryList.value.map { item ->
            if (item.isbn == isbn && item.location == currentLocation) {
                item.copy(quantity = newQuantity)
            } else {
                item
            }
        }.sortedByDescending { it.timestamp }
        saveToCache()
    }
    
    /**
     * 删除商品（根据ISBN和Location定位）
     */
    fun removeItem(isbn: String, location: String? = null) {
        val currentLocation = location?.takeIf { it.isNotBlank() }
        // Removes every entry that matches both ISBN and normalized location.
        _inventoryList.value = _inventoryList.value
            .filterNot { it.isbn == isbn && it.location == currentLocation }
            .sortedByDescending { it.timestamp }
        saveToCache()
    }
    
    /**
     * 清空列表
     */
    fun clearAll() {
        _inventoryList.value = emptyList()
        // Deletes the cached list for this key instead of saving an empty one.
        InventoryCache.clearInventoryList("manual_out")
    }
    
    /**
     * 提交出库
     */
    fun submitOutWarehouse(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val warehouseId = TokenManager.getWarehouseId()
                // The warehouse check comes before the empty-list check, so with neither in place
                // the user sees the warehouse message first.
                if (warehouseId == null) {
                    onResult(false, "请先在设置中选择默认仓库")
                    return@launch
                }
                
                if (_inventoryList.value.isEmpty()) {
                    onResult(false, "出库列表为空")
                    return@launch
                }
                
                // Sends the whole current list in one call. On a false result the list and cache
                // are kept, so the same items can be submitted again.
                val success = stockRepository.submitOutWarehouse(_inventoryList.value, warehouseId)
                if (success) {
                    // 清空列表
                    _inventoryList.value = emptyList()
                    // The list is cleared only after a successful submission, keeping memory and
                    // cache in step.
                    InventoryCache.clearInventoryList("manual_out")
                    // 不显示提示弹窗，直接静默成功
                    onResult(true, "")
                } else {
                    onResult(false, "出库失败")
                }
            } catch (e: Exception) {
                // Exceptions leave the list untouched, just like a false result does.
                onResult(false, "出库失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
}
