package com.obvetor.erp.jobs

import android.content.Intent
import androidx.compose.ui.test.*
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.repository.IsbnRepository
import com.obvetor.erp.util.HardwareScanPreferences
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class InventoryInTest : AppTest() {
    private fun scan(code: String) {
        TestSupport.context.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").putExtra("barcode_string", code))
        ShadowLooper.idleMainLooper()
    }

    private fun waitForToast(text: String) = compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast()?.startsWith(text) == true }

    @Test
    fun scansBuildAKeptListThatIsEditedAndSubmittedToTheDefaultWarehouse() {
        TestSupport.loginAs(warehouse = null)
        TestSupport.context.getSharedPreferences("erp_app_state", 0).edit().putInt("selected_item", 3).commit()
        HardwareScanPreferences.save(TestSupport.context, true, "universal", "", "")
        var scenario = launch()
        compose.onNodeWithText("库位").performTextInput("A-01-01")
        compose.onNodeWithText("A-01-01").performImeAction()
        for ((code, total) in listOf("9787020002207" to "1 条，合计 1", "9787020002207" to "1 条，合计 2", "9787536692930" to "2 条，合计 3")) {
            scan(code)
            waitForText("共 $total 本")
        }
        scan("9780000000000")
        waitForToast("未找到该ISBN的图书信息")
        compose.onNodeWithText("共 2 条，合计 3 本").assertExists()
        scenario.close()
        scenario = launch()
        waitForText("共 2 条，合计 3 本")
        compose.onNodeWithText("库位").assert(hasText("A-01-01"))

        // The reply waits until the dialog is composed: written from the IO thread during its first
        // composition (never so on a device), the loaded fields would be lost.
        synchronized(erp) {
            compose.onNodeWithText("三体").performClick()
            compose.waitForIdle()
        }
        val titleField = hasSetTextAction() and hasText("三体")
        compose.waitUntil(5_000) { compose.onAllNodes(titleField).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(titleField).performTextReplacement("三体（典藏版）")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("编辑货品档案").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("三体（典藏版）").assertExists()
        assertEquals("三体（典藏版）", runBlocking { IsbnRepository().getByIsbn("9787536692930") }?.title)

        compose.onNodeWithText("提交").performClick()
        waitForToast("请先在设置中选择默认仓库")
        TokenManager.saveWarehouseId(99, "无此仓")
        compose.onNodeWithText("提交").performClick()
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast("提交失败") }
        TokenManager.saveWarehouseId(1, "杭州一号仓")
        compose.onNodeWithText("提交").performClick()
        waitForText("共 0 条，合计 0 本")
        assertEquals(3 + 2, erp.stockQuantity(1, "9787020002207", "A-01-01"))
        assertEquals(5 + 1, erp.stockQuantity(1, "9787536692930", "A-01-01"))
    }
}
