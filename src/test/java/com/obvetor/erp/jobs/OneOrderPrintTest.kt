package com.obvetor.erp.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.HeldRequests
import androidx.compose.ui.test.hasClickAction
import com.obvetor.erp.spoken
import com.obvetor.erp.stubs.PrintStub
import com.obvetor.erp.util.HardwareScanManager
import com.obvetor.erp.util.PrinterSocketManager
import com.obvetor.erp.waitForToast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Job 14: 一单一货打单 — printers connected, a scanned goods code's waybill goes to the courier's print stand-in. */
@Config(qualifiers = "h1000dp")
class OneOrderPrintTest : AppTest() {
    private val pdd = PrintStub.start(0)
    private val cainiao = PrintStub.start(0)

    @After
    fun stopPrinters() { pdd.stop(); cainiao.stop() }

    /** The top bar's back arrow: the top-left control. */
    private fun backToBatches() {
        val controls = compose.onAllNodes(hasClickAction())
        controls[controls.fetchSemanticsNodes().withIndex().minBy { (_, node) -> node.boundsInRoot.top * 10_000 + node.boundsInRoot.left }.index].performClick()
    }

    @Test
    fun aScannedCodeIsPrintedOnTheCouriersPrinter() {
        TestSupport.loginAs()
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithContentDescription("一单一货打单").performClick()
        waitForText("PB20250301-01")
        // Back from a batch whose rows still load, and into another: the late rows stay out of it.
        val firstBatchRows = HeldRequests("pickBatch=PB20250301-01")
        compose.onNodeWithText("PB20250301-01").performClick()
        backToBatches()
        compose.onNodeWithText("PB20250301-02").performClick()
        waitForText("本批次共 2 条，待打印 1 条")
        firstBatchRows.answerHeld(this)
        compose.onNodeWithText("本批次共 2 条，待打印 1 条").assertExists()
        backToBatches()
        compose.onNodeWithText("PB20250301-01").performClick()
        waitForText("本批次共 3 条，待打印 1 条")
        HardwareScanManager.dispatchFromPdaBroadcast("DD250301003")
        waitForToast("请先连接拼多多或菜鸟打印机（点「设置」配置地址）")

        compose.onNodeWithText("配置打印机").performClick()
        compose.onNodeWithText("127.0.0.1:5000").performTextReplacement("127.0.0.1:${pdd.port()}")
        compose.onNodeWithText("127.0.0.1:13528").performTextReplacement("127.0.0.1:${cainiao.port()}")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("已连接").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("扫描条码或手动输入").performImeAction()
        waitForToast("请输入商品编码")

        waitForText("中通快递")
        compose.onNodeWithText("中通快递").performClick()
        compose.onNodeWithText("圆通速递").performClick()
        compose.onNodeWithText("扫描条码或手动输入").performTextInput("DD250301003")
        compose.onNodeWithText("DD250301003").performImeAction()
        compose.waitUntil(5_000) { spoken().contains("打印成功") }
        waitForText("快递单号：^YT0000000001")
        compose.waitUntil(5_000) { cainiao.messages().isNotEmpty() }
        assertTrue(cainiao.messages().single().contains("\"waybillCode\":\"YT0000000001\""))
        assertEquals(emptyList<String>(), pdd.messages())
    }

    @Test
    fun aReplacedPrinterSocketsLateFailureLeavesTheNewLinkConnected() {
        val silent = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        var pddUp: Boolean? = null
        val sockets = PrinterSocketManager({ pddUp = it }, {})
        sockets.connectPdd("127.0.0.1", silent.localPort.toString())
        val stale = silent.accept()
        sockets.connectPdd("127.0.0.1", pdd.port().toString())
        fun idleFor(ms: Long, until: () -> Boolean = { false }) {
            val end = System.currentTimeMillis() + ms
            while (!until() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        }
        idleFor(5_000) { pddUp == true }
        assertEquals(true, pddUp)
        // The first socket's handshake never got an answer; its connection now fails.
        stale.close()
        silent.close()
        idleFor(1_000)
        assertEquals(true, pddUp)
        sockets.disconnect()
    }
}
