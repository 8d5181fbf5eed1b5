/*
 * Exercises 货位盘0 from the 我的 tab. Submitting with no position is refused with a toast and no
 * confirm dialog. Submitting B-02-01 and then confirming zeroes the stock at that position only.
 */
package com.obvetor.erp.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.waitForToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PositionPanZeroTest : AppTest() {
    @Test
    fun emptyPositionIsRefusedAndAConfirmedPositionIsZeroed() {
        TestSupport.loginAs()
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("货位盘0").performScrollTo().performClick()
        compose.onNodeWithText("提交盘0（冲账）").performClick()
        waitForToast("请输入或扫描货位")
        assertTrue(compose.onAllNodesWithText("确认盘0").fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("货位").performTextInput("B-02-01")
        compose.onNodeWithText("提交盘0（冲账）").performClick()
        compose.onNodeWithText("确认").performClick()
        waitForToast("盘0成功，共 2 条冲账明细")
        // Both goods stocked at B-02-01 must add up to zero, matching the 2 冲账 lines in the toast.
        // 9787020002207 keeps its 3 at A-01-01, so only the named position is touched.
        assertEquals(0, erp.stockQuantity(1, "SP20250001", "B-02-01") + erp.stockQuantity(1, "9787020002207", "B-02-01"))
        assertEquals(3, erp.stockQuantity(1, "9787020002207", "A-01-01"))
    }
}
