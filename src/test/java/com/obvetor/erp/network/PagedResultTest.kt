/*
 * Checks how parsePagedResult reads records and paging from JSON, and when PagedResult.isLastPage
 * is true.
 */
package com.obvetor.erp.network

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagedResultTest {
    /**
     * The mapper keeps n only when it is positive, so {"n":0} and the bare 7 drop out, leaving [1,
     * 3].
     */
    private fun parse(json: String) = parsePagedResult(JSONObject(json)) { it.optInt("n").takeIf { n -> n > 0 } }

    @Test
    fun parsesRecordsAndPaging() {
        // records is read in place of list, so the 9 never appears.
        val page = parse("""{"records":[{"n":1},7,{"n":0},{"n":3}],"list":[{"n":9}],"total":8,"curPage":2,"pageSize":3}""")
        assertEquals(listOf(1, 3), page.records)
        assertEquals(8L, page.total)
        assertEquals(2, page.curPage)

        // With only data, its entries become the records, and paging falls back to total 2, the
        // record count, curPage 1 and pageSize 20. A null object gives an empty result.
        val bare = parse("""{"data":[{"n":4},{"n":5}]}""")
        assertEquals(PagedResult(listOf(4, 5), total = 2, curPage = 1, pageSize = 20), bare)
        assertTrue(parsePagedResult<Int>(null) { 1 }.isEmpty())
    }

    @Test
    fun lastPageWhenShortOrTotalReached() {
        // A page is last when fewer than pageSize records come back (2 < 3), or when curPage *
        // pageSize reaches total (3 * 3 = 9). 3 records on page 2 of 8 is not last, since 6 < 8.
        assertTrue(PagedResult(listOf(1, 2), total = 8, curPage = 2, pageSize = 3).isLastPage())
        assertFalse(PagedResult(listOf(1, 2, 3), total = 8, curPage = 2, pageSize = 3).isLastPage())
        assertTrue(PagedResult(listOf(1, 2, 3), total = 9, curPage = 3, pageSize = 3).isLastPage())
    }
}
