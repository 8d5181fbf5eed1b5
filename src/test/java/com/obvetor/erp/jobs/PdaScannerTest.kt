/*
 * Checks that a hardware scanner broadcast reaches the open 货位盘0 screen only after the scanner is
 * set up in 扫码设置, and that hardware back is held while that screen is open. scan sends the
 * broadcast and then drains both the main looper and Compose, so the UI has reacted before the
 * next assertion. back sends a full down and up key pair through the window callback. A counting
 * back callback shows whether a press got past the module page.
 */
package com.obvetor.erp.jobs

import android.content.Intent
import android.view.KeyEvent
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvetor.erp.AppTest
import com.obvetor.erp.MainActivity
import com.obvetor.erp.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class PdaScannerTest : AppTest() {
    /**
     * Idling the main looper delivers the broadcast to its receiver. Waiting for Compose then lets
     * the resulting state recompose before any assertion runs.
     */
    private fun scan(code: String) {
        TestSupport.context.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", code))
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }

    private fun back(activity: MainActivity) {
        // A down and an up are both dispatched, so the activity sees a complete key press rather
        // than a lone down.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.window.callback.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun scannerBroadcastFillsTheOpenScreenAndBackStaysOnIt() {
        TestSupport.loginAs()
        val scenario = launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("货位盘0").performScrollTo().performClick()
        waitForText("提交盘0")
        // Before the scanner is set up in 扫码设置, the same broadcast leaves the screen unchanged.
        scan("A-01-01")
        compose.onNodeWithText("A-01-01").assertDoesNotExist()

        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("扫码设置").performScrollTo().performClick()
        compose.onNodeWithText("优博讯 / iData").performClick()
        // onNode would fail on more than one match, so this is the settings screen's only switch.
        // It is turned on before saving.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("货位盘0").performScrollTo().performClick()
        waitForText("提交盘0")
        scan("A-01-01")
        compose.onNodeWithText("A-01-01").assertExists()

        // Hardware back is swallowed on the module page; on the tabs it reaches the back callbacks.
        var backs = 0
        scenario.onActivity {
            // Added last, this callback runs first for any back that reaches the dispatcher, so
            // backs counts exactly the presses the screen let through.
            it.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { backs++ }
            })
            back(it)
        }
        compose.onNodeWithText("提交盘0", substring = true).assertExists()
        assertEquals(0, backs)
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitForIdle()
        // With the module page closed, the same key press now reaches the dispatcher, and only
        // once.
        scenario.onActivity { back(it) }
        assertEquals(1, backs)
    }
}
