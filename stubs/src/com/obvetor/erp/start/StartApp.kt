package com.obvetor.erp.start

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.obvetor.erp.MainActivity
import com.obvetor.erp.stubs.ErpStub
import com.obvetor.erp.stubs.PrintStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the program here, where Robolectric is the Android host: the ERP stand-in and both print
 * stand-ins on loopback, the erp.baseUrl setting pointed at the ERP one, then MainActivity; prints the
 * texts of the first screen. Given -Derp.user and -Derp.password it logs in and prints the tabs.
 * Run through Maven (see README): it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val erp = ErpStub.start(Integer.getInteger("erp.port", 8765))
        val pdd = PrintStub.start(5000)
        val cainiao = PrintStub.start(13528)
        System.setProperty("erp.baseUrl", erp.baseUrl())
        println("ERP stand-in ${erp.baseUrl()}; print stand-ins 127.0.0.1:${pdd.port()} (PDD), 127.0.0.1:${cainiao.port()} (Cainiao)")
        try {
            ActivityScenario.launch(MainActivity::class.java)
            printScreen("First screen")
            val user = System.getProperty("erp.user")
            val password = System.getProperty("erp.password")
            if (user != null && password != null) {
                compose.onNodeWithText("用户名").performTextInput(user)
                compose.onNodeWithText("密码").performTextInput(password)
                compose.onNodeWithText("登录").performClick()
                // The tabs show after a good login; after a refused one the login screen shows the server's answer.
                runCatching { compose.waitUntil(5_000) { "我的" in texts() } }
                printScreen("After login as $user")
            }
        } finally {
            erp.stop()
            pdd.stop()
            cainiao.stop()
        }
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun printScreen(title: String) {
        compose.waitForIdle()
        println("== $title ==")
        texts().forEach { println("  $it") }
    }
}
