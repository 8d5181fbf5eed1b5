/*
 * Runs one pick flow against a logged-in app and reads list state by counting on-screen status
 * labels rather than reading data. count tallies every node whose whole text equals the label.
 * typeCode types into the code field and sends the IME action, which submits the code.
 */
package com.obvetor.erp.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 7: 拣货 tab — batches with counts, a batch's lines, code → wait-print, mark picked, unmatched code. */
@Config(qualifiers = "h1000dp")
class PickTest : AppTest() {
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun typeCode(code: String) = compose.onNodeWithText("扫描或输入商品码").run { performTextInput(code); performImeAction() }

    @Test
    fun aBatchLineGoesToWaitPrintAndToPicked() {
        TestSupport.loginAs()
        launch()
        compose.onNodeWithText("拣货").performClick()
        // These are the counts before any change: 3 lines, one each in 待拣, 已拣 and 待打印.
        waitForText("共3 待拣1 已拣1 待打印1 已发送0 已打印0")
        compose.onNodeWithText("PB20250301-01").performClick()
        waitForText("待拣货")
        typeCode("DD250301001")
        waitForText("已设为待打印: 红楼梦")
        // The scan turns the only 待拣货 line into 待打印, so that label goes from 1 to 2. The summary
        // line is not counted, because matching is on whole text.
        compose.waitUntil(5_000) { count("待拣货") == 0 && count("待打印") == 2 }
        compose.onAllNodesWithText("标记已拣")[0].performClick()
        // Marking the first listed line moves it to 已拣货, which takes that label from 1 to 2 and
        // 待打印 back to 1.
        compose.waitUntil(5_000) { count("已拣货") == 2 && count("待打印") == 1 }
        typeCode("NOPE-1")
        waitForText("未匹配到商品: NOPE-1")
    }
}
