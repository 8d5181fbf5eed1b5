package com.obvetor.erp

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun loggedOutStartShowsLoginAndAGoodLoginOpensTheFiveTabs() {
        val first = launch()
        compose.onNodeWithText("用户名").performTextInput("admin")
        compose.onNodeWithText("密码").performTextInput("123456")
        compose.onNodeWithText("登录").performClick()
        waitForText("我的")
        for (tab in listOf("发货", "拣货", "货品档案", "入库", "我的")) {
            assertTrue(tab, compose.onAllNodesWithText(tab).fetchSemanticsNodes().isNotEmpty())
        }
        // The last tab used comes back after the activity is closed and opened again.
        compose.onNode(hasText("入库") and isSelectable()).performClick()
        compose.waitForIdle()
        first.close()
        launch()
        waitForText("我的")
        compose.onNode(hasText("入库") and isSelectable()).assertIsSelected()
    }
}
