package com.obvetor.erp.jobs

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.util.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    @Test
    fun emptyWrongAndRightLoginThenLogout() {
        launch()
        compose.onNodeWithText("用户名").performTextInput("admin")
        compose.onNodeWithText("登录").performClick()
        waitForText("请输入用户名和密码")
        compose.onNodeWithText("密码").performTextInput("wrong")
        compose.onNodeWithText("登录").performClick()
        waitForText("用户名或密码错误")
        compose.waitUntil(5_000) { ShadowToast.shownToastCount() > 0 }
        // Only the wrong password reached the stand-in: the empty field sent no request.
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.showedToast("用户名或密码错误"))
        compose.onNodeWithText("密码").performTextReplacement("123456")
        compose.onNodeWithText("登录").performClick()
        waitForText("我的")
        assertNotNull(TokenManager.getToken())
        compose.onNodeWithText("我的").performClick()
        waitForText("管理员")
        compose.onNodeWithText("用户ID: 1").assertExists()
        compose.onNodeWithText("退出登录").performClick()
        waitForText("用户名")
        assertNull(TokenManager.getToken())
    }

    @Test
    fun http401ClearsTheTokenAndTheLoginButtonLeadsToLogin() {
        TestSupport.loginAs()
        launch()
        erp.forgetTokens()
        compose.onNodeWithText("拣货").performClick()
        compose.waitUntil(5_000) { ShadowToast.showedToast("登录已过期，请重新登录") }
        assertNull(TokenManager.getToken())
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("登录").performClick()
        waitForText("用户名")
    }
}
