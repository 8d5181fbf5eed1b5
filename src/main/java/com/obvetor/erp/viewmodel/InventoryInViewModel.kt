/*
 * Keeps a local staging list of scanned books waiting to be received into stock, and exposes it to
 * the UI as a StateFlow along with a loading flag. On construction it restores the saved list from
 * the local cache. A scan looks up book data by ISBN, then either adds one to an existing entry
 * keyed by ISBN plus location or puts a new entry at the front. Edits and removals match on the
 * same key. Each change re-sorts the list newest first and writes the whole list back to the
 * cache, and a successful submit to the stock repository clears both the list and the cache.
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
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 扫码添加入库项：同一 ISBN+库位 数量+1；列表按时间戳倒序排列；列表保存到本地，下次打开仍显示
 */
class InventoryInViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = IsbnRepository()
    private val stockRepository = StockRepository()

    private val _inventoryList = MutableStateFlow<List<InventoryItem>>(emptyList())
    val inventoryList: StateFlow<List<InventoryItem>> = _inventoryList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        // The cache is initialized before loadFromCache reads from it, and the speech helper
        // before any scan result can call speak.
        InventoryCache.init(getApplication<Application>())
        TtsHelper.init(getApplication<Application>())
        loadFromCache()
    }

    private fun loadFromCache() {
        // Sorting on load keeps the newest-first order no matter how the cache stored the items.
        _inventoryList.value = InventoryCache.loadInventoryList().sortedByDescending { it.timestamp }
    }

    private fun saveToCache() {
        // Writes the whole current list; every mutating method calls this after setting the new
        // value.
        InventoryCache.saveInventoryList(_inventoryList.value)
    }

    /**
     * 扫描条码
     * @param location 库位，为空或空白时视为无库位
     * @param onResult 结果回调
     */
    fun scanBarcode(
        isbn: String,
        location: String? = null,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        // The loading flag stays true for the whole lookup, and the finally block resets it on
        // every path.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Normalizes a blank location to null, so null, "" and "  " all match an entry
                // saved with no location.
                val currentLocation = location?.takeIf { it.isNotBlank() }
                // A failed Result goes to onFailure below; an exception thrown while getting it
                // falls through to the catch.
                val result = repository.getByIsbnResult(isbn)

                result.fold(
                    onSuccess = { bookInfo ->
                        val existing = _inventoryList.value.find { it.isbn == isbn && it.location == currentLocation }
                        if (existing != null) {
                            // Refreshes book metadata from the lookup and adds one to the
                            // quantity, for example 2 becomes 3. A cover or large image missing
                            // from the lookup keeps the stored one. The timestamp is unchanged, so
                            // the entry keeps its place.
                            val updated = _inventoryList.value.map {
                                if (it.isbn == isbn && it.location == currentLocation) {
                                    it.copy(
                                        title = bookInfo.title,
                                        author = bookInfo.author,
                                        publisher = bookInfo.publisher,
                                        price = bookInfo.price,
                                        bsMinPrice = bookInfo.bsMinPrice,
                                        cover = bookInfo.cover ?: it.cover,
                                        imagesLarge = bookInfo.imagesLarge ?: it.imagesLarge,
                                        quantity = it.quantity + 1
                                    )
                                } else it
                            }
                            _inventoryList.value = updated.sortedByDescending { it.timestamp }
                            saveToCache()
                            onResult(true, "《${bookInfo.title}》数量+1")
                            TtsHelper.speak("成功")
                        } else {
                            // The new entry is keyed by the ISBN from the lookup result together
                            // with the normalized location, with a starting quantity of 1.
                            val newItem = InventoryItem(
                                isbn = bookInfo.isbn,
                                title = bookInfo.title,
                                author = bookInfo.author,
                                publisher = bookInfo.publisher,
                                price = bookInfo.price,
                                bsMinPrice = bookInfo.bsMinPrice,
                                cover = bookInfo.cover,
                                imagesLarge = bookInfo.imagesLarge,
                                quantity = 1,
                                location = currentLocation,
                                timestamp = System.currentTimeMillis()
                            )
                            // The entry is stamped with the current time, so it sorts to the top.
                            _inventoryList.value = (listOf(newItem) + _inventoryList.value).sortedByDescending { it.timestamp }
                            saveToCache()
                            onResult(true, "添加成功: ${bookInfo.title}")
                            TtsHelper.speak("成功")
                        }
                    },
                    onFailure = { error ->
                        val msg = error.message?.takeIf { it.isNotBlank() } ?: "查询失败"
                        onResult(false, msg)
                        TtsHelper.speak(msg)
                    }
                )
            } catch (e: Exception) {
                // Any exception inside the try, including one thrown by the callbacks, is reported
                // as a network error and spoken aloud.
                val msg = "网络错误: ${e.message ?: ""}".trim().takeIf { it.isNotBlank() } ?: "网络错误"
                onResult(false, msg)
                TtsHelper.speak(msg)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 更新数量（按 ISBN+库位），数量不大于 0 时删除该项，保存到本地
     */
    fun updateQuantity(isbn: String, newQuantity: Int, location: String? = null) {
        // A quantity of zero or less removes the entry, so 0 or -1 both delete it.
        if (newQuantity <= 0) {
            removeItem(isbn, location)
            return
        }
        val currentLocation = location?.takeIf { it.isNotBlank() }
        // Sets every entry that matches the key. If nothing matches, the list is unchanged but is
        // still written to the cache.
        val updated = _inventoryList.value.map { item ->
            if (item.isbn == isbn && item.location == currentLocation) {
                item.copy(quantity = newQuantity)
            } else item
        }
        _inventoryList.value = updated.sortedByDescending { it.timestamp }
        saveToCache()
    }

    /**
     * 删除某项（按 ISBN+库位），保存到本地
     */
    fun removeItem(isbn: String, location: String? = null) {
        val currentLocation = location?.takeIf { it.isNotBlank() }
        // filterNot drops every entry that matches the ISBN and normalized location.
        _inventoryList.value = _inventoryList.value
            .filterNot { it.isbn == isbn && it.location == currentLocation }
            .sortedByDescending { it.timestamp }
        saveToCache()
    }

    /** 档案编辑后，同步更新暂存项的标题/作者/出版社/售价/封面 */
    fun updateInventoryItemAfterArchiveEdit(
        isbn: String,
        location: String?,
        title: String,
        author: String?,
        publisher: String?,
        price: Double?,
        bsMinPrice: Double?,
        cover: String?,
        imagesLarge: String?
    ) {
        val currentLocation = location?.takeIf { it.isNotBlank() }
        // One image is chosen for both cover fields, with the large image first. For example,
        // imagesLarge "" and cover "c.jpg" give "c.jpg" for both. If both are blank, the stored
        // images are kept.
        val img = imagesLarge?.takeIf { it.isNotBlank() } ?: cover?.takeIf { it.isNotBlank() }
        _inventoryList.value = _inventoryList.value.map { item ->
            if (item.isbn == isbn && item.location == currentLocation) {
                // Title, author, publisher and prices are overwritten as given, including with
                // null.
                item.copy(
                    title = title,
                    author = author,
                    publisher = publisher,
                    price = price,
                    bsMinPrice = bsMinPrice,
                    cover = img ?: item.cover,
                    imagesLarge = img ?: item.imagesLarge
                )
            } else {
                item
            }
        }.sortedByDescending { it.timestamp }
        saveToCache()
    }

    /**
     * 清空列表
     */
    fun clearAll() {
        _inventoryList.value = emptyList()
        // Clears the stored list directly instead of saving an empty one.
        InventoryCache.clearInventoryList()
    }

    /**
     * 提交到服务器
     * @param onResult 结果回调
     */
    fun submitInventory(
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The warehouse is checked before the empty list, so a missing warehouse is
                // reported first even when the list is empty.
                val warehouseId = TokenManager.getWarehouseId()
                if (warehouseId == null) {
                    onResult(false, "请先在设置中选择默认仓库")
                    return@launch
                }

                if (_inventoryList.value.isEmpty()) {
                    onResult(false, "入库列表为空")
                    return@launch
                }

                // Sends the current list for the default warehouse; a false result leaves the list
                // and cache as they are so the user can retry.
                val success = stockRepository.submitStock(_inventoryList.value, warehouseId)
                if (success) {
                    _inventoryList.value = emptyList()
                    InventoryCache.clearInventoryList()
                    // Success is reported with an empty message.
                    onResult(true, "")
                } else {
                    onResult(false, "提交失败")
                }
            } catch (e: Exception) {
                // An exception leaves the list and cache untouched and is reported with its
                // message.
                onResult(false, "提交失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
}
