/*
 * Runs the 发货 check twice on one shipping number. The first round finds the two-line order,
 * refuses a code not in it, checks both lines and ships. The second round checks both lines again
 * and is told the order has already shipped. type fills the field found by its label and submits
 * it. waitSpoken waits for any spoken phrase that contains the text.
 */
package com.obvetor.erp.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.spoken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 6: 发货 tab — a shipping number lists its lines, each goods code checks one off, all checked ships. */
@Config(qualifiers = "h1000dp")
class ShipTest : AppTest() {
    private fun type(field: String, text: String) = compose.onNodeWithText(field).run { performTextInput(text); performImeAction() }
    private fun waitSpoken(text: String) = compose.waitUntil(5_000) { spoken().any { text in it } }

    @Test
    fun checkingEveryLineShipsTheOrderOnce() {
        TestSupport.loginAs()
        launch()
        type("物流单号", "NO-SUCH-1")
        waitSpoken("未找到物流单号对应的订单")
        // An unknown number lists no lines, so no 商品码 row appears.
        assertTrue(compose.onAllNodesWithText("商品码 ", substring = true).fetchSemanticsNodes().isEmpty())

        repeat(2) { round ->
            type("物流单号", "YT8800000001")
            waitForText("已核对 0/2")
            if (round == 0) {
                waitForText("百年孤独")
                type("商品码", "9787536692930")
                waitSpoken("商品不在此订单中")
                waitForText("已核对 0/2")
            }
            type("商品码", "9787020002207")
            // The second line's code completes 2/2, which ships the order on its own, with no
            // separate button.
            waitForText("已核对 1/2")
            type("商品码", "9787544253994")
            if (round == 0) {
                waitForText("发货成功")
                waitSpoken("发货成功")
                assertTrue(erp.isDelivered("YT8800000001"))
            } else {
                waitForText("该订单已发货，请勿重复发货")
                waitSpoken("请勿重复发货")
            }
        }
        // Only the first round may say 发货成功, so the count across both rounds is 1.
        assertEquals(1, spoken().count { it == "发货成功" })
    }
}
