/*
 * Covers 实拍图入库 from lookup to stock. An ISBN lookup fills the book fields; then the position,
 * quantity and price are entered, 9品 is chosen and a camera photo is attached before 入库并上书.
 * Afterwards the form is empty except for the position. The stock, the human price, the uploaded
 * image and the condition are then checked on the server side.
 */
package com.obvetor.erp.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.*
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.answerCamera
import com.obvetor.erp.network.HttpClient
import com.obvetor.erp.repository.IsbnRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RealPhotoInventoryTest : AppTest() {
    @Test
    fun lookupThenStockWithPhotoClearsAllButTheLocation() {
        TestSupport.loginAs()
        TestSupport.context.getSharedPreferences("erp_app_state", 0).edit().putInt("selected_item", 4).commit()
        shadowOf(TestSupport.context as Application).grantPermissions(Manifest.permission.CAMERA)
        lateinit var activity: Activity
        launch().onActivity { activity = it }
        compose.onNodeWithText("实拍图入库").performScrollTo().performClick()
        // The fields are used in order: ISBN, position, quantity and price.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("9787536692930")
        fields[0].performImeAction()
        waitForText("三体")
        for (text in listOf("刘慈欣", "重庆出版社", "2008-01", "23.0")) compose.onNodeWithText(text).assertExists()
        fields[1].performTextInput("B-02-03")
        // Replacement overwrites whatever the field already holds, where typed input would add to
        // it.
        fields[2].performTextReplacement("2")
        fields[3].performTextReplacement("19.9")
        compose.onNodeWithText("9品").performClick()
        compose.onNodeWithText("入库并上书").performScrollTo()
        compose.onNodeWithContentDescription("添加图片").performClick()
        answerCamera(activity, photo = byteArrayOf(-1, -40, -1, -32, 1, 2, 3))
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("添加图片").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("入库并上书").performClick()
        // The stock of 2 at B-02-03 is the entered quantity. It is polled because the submit
        // finishes in the background.
        compose.waitUntil(5000) { erp.stockQuantity(1, "9787536692930", "B-02-03") == 2 }
        compose.waitUntil(5000) { compose.onAllNodesWithText("三体").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("请输入或扫描ISBN").assertExists()
        // The position is the one field kept when the form resets.
        fields[1].assertTextEquals("B-02-03")
        val book = runBlocking { IsbnRepository().getByIsbn("9787536692930") }!!
        assertEquals(19.9, book.humanPrice!!, 0.0)
        assertTrue(book.imagesLarge!!.startsWith(erp.baseUrl() + "/files/upload-"))
        // The stock page filtered by B-02-03 returns the new row, and its condition must be the
        // chosen 9品.
        val rows = runBlocking { HttpClient.getData(erp.baseUrl() + "/api/supply/stock/page", mapOf("position" to "B-02-03")) { it } }
        assertEquals("9品", rows.getOrThrow()!!.getJSONArray("records").getJSONObject(0).getString("condition"))
    }
}
