package com.obvetor.erp.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.waitForToast
import com.obvetor.erp.util.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Test

class ManualOutTest : AppTest() {
    private fun open() = launch().also {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("手工出库").performScrollTo().performClick()
    }

    private fun scan(isbn: String, toast: String) {
        compose.onNode(hasSetTextAction() and hasText("ISBN")).performTextInput(isbn)
        compose.onNode(hasSetTextAction() and hasText("ISBN")).performImeAction()
        waitForToast(toast)
    }

    private fun submitSays(message: String) {
        compose.onNodeWithText("提交出库").performClick()
        waitForToast(message)
    }

    @Test
    fun scansMergeSurviveARestartAndSubmitTakesThemOutOfStock() {
        TestSupport.loginAs(warehouse = null)
        val first = open()
        scan("9787536692930", "添加成功: 三体")
        scan("9787536692930", "《三体》数量+1")
        scan("9780000000000", "未找到ISBN: 9780000000000")
        waitForText("共 1 条，合计 2 本")
        submitSays("请先在设置中选择默认仓库")
        TokenManager.saveWarehouseId(99, "无此仓")
        submitSays("出库失败")
        first.close()

        TokenManager.saveWarehouseId(1, "杭州一号仓")
        open()
        waitForText("共 1 条，合计 2 本")
        compose.onNodeWithText("提交出库").performClick()
        waitForText("共 0 条，合计 0 本")
        assertEquals(3, erp.stockQuantity(1, "9787536692930", null))
        submitSays("出库列表为空")
    }
}
