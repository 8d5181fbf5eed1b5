/*
 * Checks ManualOutViewModel against the manual_out cache. A rescan of the same ISBN at the same
 * location adds one to that row instead of adding a row, and every change is saved back.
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ManualOutViewModelTest {
    @Test
    fun rescanMergesIntoSameIsbnAndLocation() {
        TestSupport.resetApp()
        val book = InventoryItem("A", "红楼梦", "a", "p", 1.0, cover = "", imagesLarge = "", quantity = 2, location = "L1", timestamp = 1)
        InventoryCache.saveInventoryList(listOf(book, book.copy(location = null, timestamp = 2)), "manual_out")
        val vm = ManualOutViewModel(TestSupport.context as android.app.Application)
        var result: Pair<Boolean, String>? = null
        vm.scanBarcode("A", "L1") { ok, message -> result = ok to message }
        // idleMainLooper runs the work scanBarcode posted, so result is set before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(true to "《红楼梦》数量+1", result)
        // Only the L1 row grows, from 2 to 3. The row without location keeps its 2.
        assertEquals(listOf(null to 2, "L1" to 3), vm.inventoryList.value.map { it.location to it.quantity })
        assertEquals(vm.inventoryList.value, InventoryCache.loadInventoryList("manual_out"))

        // -1 with an empty location removes the row without location and leaves L1.
        vm.updateQuantity("A", -1, "")
        assertEquals(listOf("L1"), vm.inventoryList.value.map { it.location })
        vm.clearAll()
        assertTrue(InventoryCache.loadInventoryList("manual_out").isEmpty())
    }
}
