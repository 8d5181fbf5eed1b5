/*
 * Exercises 库存管理 paging, search, a late page and count edits. Eight one-unit rows are added before
 * launch so the list needs a second page of 10. HeldRequests holds back a page 2 request so that a
 * search can finish first. The 总库存 shown is the quantity total of the rows loaded so far: page 2's
 * 3 rows take 26 to 29.
 */
package com.obvetor.erp.jobs

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.HeldRequests
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.repository.StockRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StockQueryTest : AppTest() {
    @Test
    fun pagesFiltersAndSubmitsOnlyTheEditedRows() {
        TestSupport.loginAs()
        // 5 seeded rows + 8 more = 13 rows: two pages of 10.
        val extra = (1..8).map { InventoryItem("X00$it", "", null, null, null, cover = null, imagesLarge = null, quantity = 1, location = "C-01") }
        assertTrue(runBlocking { StockRepository().submitStock(extra, 1) })
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("库存管理").performScrollTo().performClick()
        waitForText("总库存: 26")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        waitForText("总库存: 29")
        // Index 12 is the thirteenth and last row. With every row loaded, no 加载更多 button is left.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(12)
        assertTrue(compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty())

        compose.onAllNodesWithText("搜索")[0].performClick()
        waitForText("总库存: 26")
        // A search started while page 2 still loads: that late page stays out of its results.
        val secondPage = HeldRequests("curPage=2")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        compose.onNodeWithText("请输入商品条码").performTextInput("9787020002207")
        compose.onAllNodesWithText("搜索")[0].performClick()
        waitForText("总库存: 4")
        secondPage.answerHeld(this)
        // The late page, answered after the search, must leave the 4 unchanged.
        compose.onNodeWithText("总库存: 4").assertExists()
        // Two rows of one goods number, each counted to its own number.
        repeat(4) { compose.onAllNodesWithText("+")[1].performScrollTo().performClick() }
        compose.onAllNodesWithText("-")[0].performScrollTo().performClick()
        compose.onNodeWithText("提交").performClick()
        waitForText("总库存: 7")
        assertEquals(5, erp.stockQuantity(1, "9787020002207", "B-02-01"))
        assertEquals(2, erp.stockQuantity(1, "9787020002207", "A-01-01"))

        compose.onNodeWithText("请输入位置").performTextInput("B-02-01")
        // The second 搜索 button runs the position filter, and B-02-01 alone adds up to 5.
        compose.onAllNodesWithText("搜索")[1].performClick()
        waitForText("总库存: 5")
    }
}
