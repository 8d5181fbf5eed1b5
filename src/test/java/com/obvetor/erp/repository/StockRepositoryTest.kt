/*
 * Exercises StockRepository's stock-in, stock-out and location zeroing against a fresh ErpStub,
 * and checks each result through the server's own stockQuantity. The steps share server state and
 * run in order, so later quantities include earlier changes.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.stubs.ErpStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockRepositoryTest {
    private lateinit var erp: ErpStub
    private val repo = StockRepository()
    private val hlm = "9787020002207"

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp(); TestSupport.loginAs() }
    @After fun tearDown() = erp.stop()

    /**
     * Only isbn, quantity and location matter to these calls, so the other fields are left empty
     * or null.
     */
    private fun item(isbn: String, quantity: Int, location: String?) =
        InventoryItem(isbn, "", null, null, null, cover = null, imagesLarge = null, quantity = quantity, location = location)

    @Test
    fun stockInOutAndZeroing() = runBlocking {
        assertTrue(repo.submitStock(listOf(item(hlm, 2, "A-01-01"), item("9787536692930", 4, " ")), 1))
        // The row at A-01-01 already held 3, so adding 2 gives 5.
        assertEquals(5, erp.stockQuantity(1, hlm, "A-01-01"))
        // A blank location is stored under the empty location.
        assertEquals(4, erp.stockQuantity(1, "9787536692930", ""))
        // Warehouse 9 does not exist, so the request is refused and submitStock returns false.
        assertFalse(repo.submitStock(listOf(item(hlm, 1, null)), 9))

        assertTrue(repo.submitOutWarehouse(listOf(item(hlm, 4, "A-01-01")), 1))
        // Taking 4 from A-01-01 leaves 5 - 4 = 1.
        assertEquals(1, erp.stockQuantity(1, hlm, "A-01-01"))
        // The map entry keyed isbn@location turns this item into a count: the row ends at 7, the
        // pair's second value, instead of losing 1.
        assertTrue(repo.submitOutWarehouse(listOf(item("9787544253994", 1, "A-01-02")), 1, mapOf("9787544253994@A-01-02" to (2 to 7))))
        assertEquals(7, erp.stockQuantity(1, "9787544253994", "A-01-02"))
        // Asking for 9 where only 1 is held is refused. The row keeps its 1 because a failed
        // request changes nothing.
        assertFalse(repo.submitOutWarehouse(listOf(item(hlm, 9, "B-02-01")), 1))
        assertEquals(1, erp.stockQuantity(1, hlm, "B-02-01"))

        // Surrounding spaces are ignored. The result, 2, is the number of rows at B-02-01 that
        // held stock, and SP20250001 is one of them.
        assertEquals(2, repo.positionPanZero(1, " B-02-01 ").getOrThrow())
        assertEquals(0, erp.stockQuantity(1, "SP20250001", "B-02-01"))
        // A blank position is refused.
        assertTrue(repo.positionPanZero(1, " ").isFailure)
    }
}
