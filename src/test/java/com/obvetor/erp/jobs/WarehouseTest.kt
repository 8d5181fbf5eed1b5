/*
 * Starts logged in with no warehouse and checks that 拣货 asks for one. Choosing 上海二号仓 under 切换仓库
 * closes the picker, shows the name on 我的, toasts it and stores warehouse id 2, after which 拣货 no
 * longer asks.
 */
package com.obvetor.erp.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.util.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class WarehouseTest : AppTest() {
    @Test
    fun pickingAWarehouseMakesItTheDefault() {
        TestSupport.loginAs(warehouse = null)
        launch()
        compose.onNodeWithText("拣货").performClick()
        waitForText("请先在设置中选择默认仓库")
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("未选择仓库").assertExists()
        compose.onNodeWithText("切换仓库").performClick()
        waitForText("杭州一号仓")
        compose.onNodeWithText("上海二号仓").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("上海二号仓").assertExists()
        // The picker titled 选择仓库 must be closed by the choice itself.
        compose.onNodeWithText("选择仓库").assertDoesNotExist()
        assertEquals("已设置默认仓库: 上海二号仓", ShadowToast.getTextOfLatestToast())
        assertEquals(2, TokenManager.getWarehouseId())
        compose.onNodeWithText("拣货").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("请先在设置中选择默认仓库").assertDoesNotExist()
    }
}
