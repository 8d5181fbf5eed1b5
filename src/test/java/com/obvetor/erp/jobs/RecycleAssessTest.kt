/*
 * Runs 回收判定 with an empty ISBN and three real ones: a 回收 verdict, a 不要 verdict and a book that is
 * not found. assess replaces the single text field's content and sends the IME action, so each
 * lookup starts from a clean field. Speech is checked at the end, to show that only found books
 * are spoken.
 */
package com.obvetor.erp.jobs

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.spoken
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RecycleAssessTest : AppTest() {
    private fun assess(isbn: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(isbn)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun anIsbnShowsTheStandInsAssessment() {
        TestSupport.loginAs()
        TestSupport.context.getSharedPreferences("erp_app_state", Context.MODE_PRIVATE).edit().putInt("selected_item", 4).commit()
        launch()
        compose.onNodeWithText("回收判定").performScrollTo().performClick()
        waitForText("流程评级")

        assess("")
        waitForText("请输入ISBN")
        // An empty ISBN is refused inline on the screen, with no toast.
        assertEquals(0, ShadowToast.shownToastCount())

        assess("9787020002207")
        waitForText("差价")
        compose.waitUntil(5_000) { spoken() == listOf("回收") }
        for (text in listOf("14.00", "红楼梦", "59.7", "曹雪芹", "人民文学出版社", "1996-12", "32.0", "上升", "【回收】", "待定", "不要")) {
            // Each value must match exactly one node, counting substring matches, so no part of
            // the result shows twice.
            assertEquals(text, 1, compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size)
        }

        assess("9787208061644")
        waitForText("【不要】")
        compose.onNodeWithText("0.70").assertExists()
        compose.onNodeWithText("下降").assertExists()

        assess("9780000000000")
        waitForText("未找到相关信息")
        // An unknown ISBN clears the earlier result, so no 差价 line is left.
        compose.onNodeWithText("差价", substring = true).assertDoesNotExist()
        // The verdict is spoken, and nothing when nothing was found.
        assertEquals(listOf("回收", "不要"), spoken())
    }
}
