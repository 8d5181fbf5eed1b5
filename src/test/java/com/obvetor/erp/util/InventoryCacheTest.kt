/*
 * Saves an inventory list under the manual_out key with InventoryCache. It then checks that the
 * list loads back equal, that the default key stays separate, and that clearing removes it.
 */
package com.obvetor.erp.util

import com.obvetor.erp.TestSupport
import com.obvetor.erp.model.InventoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventoryCacheTest {
    @Test
    fun listsRoundTripPerKey() {
        TestSupport.resetApp()
        val items = listOf(
            InventoryItem("9787020002207", "红楼梦", "曹雪芹", "人民文学出版社", price = null, bsMinPrice = 18.0,
                cover = "c", imagesLarge = "i", quantity = 3, location = "  ", timestamp = 20),
            InventoryItem("9787536692930", "三体", "刘慈欣", "重庆出版社", price = 0.0, bsMinPrice = null,
                cover = "c", imagesLarge = "i", quantity = 1, location = "A-01-01", timestamp = 10),
        )
        InventoryCache.saveInventoryList(items, "manual_out")
        // A blank location loads back as null, so the expected list maps blank locations to null.
        // A null price, a 0.0 price and the timestamps come back unchanged.
        assertEquals(items.map { it.copy(location = it.location?.ifBlank { null }) }, InventoryCache.loadInventoryList("manual_out"))
        // The default key shares nothing with manual_out, and resetApp left it empty.
        assertTrue(InventoryCache.loadInventoryList().isEmpty())

        InventoryCache.clearInventoryList("manual_out")
        assertTrue(InventoryCache.loadInventoryList("manual_out").isEmpty())
    }
}
