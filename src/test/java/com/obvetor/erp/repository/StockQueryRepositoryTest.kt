/*
 * Checks that StockQueryRepository sends paging and filters to the stock page and reads its
 * counters back, against a fresh ErpStub holding the seed stock.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.stubs.ErpStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockQueryRepositoryTest {
    private lateinit var erp: ErpStub

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp(); TestSupport.loginAs() }
    @After fun tearDown() = erp.stop()

    @Test
    fun pagesAndFiltersStock() = runBlocking {
        val repo = StockQueryRepository()
        val page = repo.getStockList(curPage = 2, pageSize = 2).getOrThrow()
        // Five rows at two per page give pages = (5 + 2 - 1) / 2 = 3, and page 2 holds rows 3 and
        // 4.
        assertEquals(listOf(2, 2, 5, 3), listOf(page.curPage, page.pageSize, page.total, page.pages))
        assertEquals(listOf(3, 4), page.records.map { it.id })

        // search and position match as case-insensitive substrings, so the prefix 97870200 and the
        // lower-case b-02 still find row 4 at B-02-01.
        val found = repo.getStockList(search = "97870200", position = "b-02").getOrThrow().records.single()
        assertEquals(listOf(4, 1, 1), listOf(found.id, found.stock, found.curQuantity))
        assertEquals("9787020002207" to "B-02-01", found.goodsSn to found.position)
    }
}
