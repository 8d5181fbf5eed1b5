/*
 * Checks that InventoryInViewModel loads the default-key cache when created and keeps one row per
 * ISBN and location. It also checks that every change is written back to the cache.
 */
package com.obvetor.erp.viewmodel

import com.obvetor.erp.TestSupport
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.util.InventoryCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryInViewModelTest {
    @Test
    fun listIsKeyedByIsbnAndLocationAndCached() {
        TestSupport.resetApp()
        fun item(isbn: String, location: String?, time: Long) =
            InventoryItem(isbn, isbn, "a", "p", 1.0, cover = "", imagesLarge = "", quantity = 1, location = location, timestamp = time)
        InventoryCache.saveInventoryList(listOf(item("A", null, 1), item("A", "L1", 3), item("B", null, 2)))
        val vm = InventoryInViewModel(TestSupport.context as android.app.Application)
        fun rows() = vm.inventoryList.value.map { Triple(it.isbn, it.location, it.quantity) }
        // Rows come newest first by timestamp: A at L1 (3), then B (2), then A without location
        // (1).
        assertEquals(listOf(Triple("A", "L1", 1), Triple("B", null, 1), Triple("A", null, 1)), rows())

        // A blank location addresses the row without location, which becomes 5. Quantity 0 removes
        // the L1 row, and removeItem drops B.
        vm.updateQuantity("A", 5, " ")
        vm.updateQuantity("A", 0, "L1")
        vm.removeItem("B")
        assertEquals(listOf(Triple("A", null, 5)), rows())
        // After the changes, the cache holds exactly the list the view model shows.
        assertEquals(vm.inventoryList.value, InventoryCache.loadInventoryList())

        vm.clearAll()
        assertTrue(vm.inventoryList.value.isEmpty())
        assertTrue(InventoryCache.loadInventoryList().isEmpty())
    }
}
