/*
 * Prints waybills from 快速发货 end to end. Two PrintStub listeners are saved as the two printer
 * addresses, and one line is first set to wait-print through the repository. The screen then
 * prints all three wait-print lines and reloads to 0. The first address must get the job and the
 * second nothing. Both listeners are stopped after each test.
 */
package com.obvetor.erp.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.repository.PrintLogicRepository
import com.obvetor.erp.spoken
import com.obvetor.erp.stubs.PrintStub
import com.obvetor.erp.util.PrinterConfigStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 16: 快速发货 — the wait-print list gets waybills for the chosen courier, printed, and reloads empty. */
@Config(qualifiers = "h1000dp")
class QuickDeliverTest : AppTest() {
    /**
     * Each listener is started on port 0 and its actual port is read back with port() when the
     * addresses are saved.
     */
    private val pdd = PrintStub.start(0)
    private val cainiao = PrintStub.start(0)

    @After
    fun stopPrinters() { pdd.stop(); cainiao.stop() }

    @Test
    fun theWaitPrintListIsPrintedAndEmptied() {
        TestSupport.loginAs()
        // Together with the lines already waiting, this scan gives the 3 lines checked below.
        runBlocking { PrintLogicRepository().scanSetWaitPrint("DD250301001", 1, "PB20250301-01") }
        PrinterConfigStore.saveAddresses(TestSupport.context, "127.0.0.1:${pdd.port()}", "127.0.0.1:${cainiao.port()}")
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithContentDescription("快速发货").performClick()
        waitForText("待打印 3 条")
        for (name in listOf("红楼梦", "百年孤独", "帆布书袋")) waitForText(name)
        // Both printer addresses must show 已连接 before printing is tried.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("已连接").fetchSemanticsNodes().size == 2 }
        waitForText("中通快递")
        compose.onNodeWithText("中通快递").performClick()
        compose.onAllNodesWithText("中通快递")[1].performClick()
        compose.onNodeWithText("打印面单（3 条）").performClick()
        compose.waitUntil(5_000) { spoken().contains("打印成功") }
        waitForText("待打印 0 条")
        compose.waitUntil(5_000) { pdd.messages().isNotEmpty() }
        // All three waybill codes, ending 1, 2 and 3, must be in the one message the first printer
        // got. single() fails if it got more than one.
        for (n in 1..3) assertTrue(pdd.messages().single().contains("\"waybillCode\":\"73000000000$n\""))
        assertEquals(emptyList<String>(), cainiao.messages())
    }
}
