package com.obvetor.erp.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.*
import com.google.zxing.oned.EAN13Writer
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import com.obvetor.erp.answerCamera
import com.obvetor.erp.repository.IsbnRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProductArchiveTest : AppTest() {
    @Test
    fun typedAndCameraLookupOcrGalleryPhotoAndSave() {
        TestSupport.loginAs()
        // Storing selected_item 2 before launch opens the app where the first text field is the
        // ISBN field.
        TestSupport.context.getSharedPreferences("erp_app_state", 0).edit().putInt("selected_item", 2).commit()
        shadowOf(TestSupport.context as Application).grantPermissions(Manifest.permission.CAMERA)
        lateinit var activity: Activity
        launch().onActivity { activity = it }
        val isbn = compose.onAllNodes(hasSetTextAction())[0]
        isbn.performTextInput("9787000000001")
        isbn.performImeAction()
        compose.waitUntil(5000) { ShadowToast.getTextOfLatestToast()?.startsWith("未找到该ISBN") == true }

        compose.onNodeWithContentDescription("扫码").performClick()
        compose.onNodeWithText("拍照扫码").performClick()
        val bars = EAN13Writer().encode("9787020002207")
        // Each bar module is drawn 3 pixels wide, with 10 white modules on each side. The width is
        // bars.size * 3 + 60, and column x reads module x / 3 - 10. For the first and last 30
        // columns that index is out of range, so getOrElse paints them white.
        val bitmap = Bitmap.createBitmap(bars.size * 3 + 60, 60, Bitmap.Config.ARGB_8888)
        for (x in 0 until bitmap.width) for (y in 0 until 60) bitmap.setPixel(x, y, if (bars.getOrElse(x / 3 - 10) { false }) Color.BLACK else Color.WHITE)
        answerCamera(activity, data = Intent().putExtra("data", bitmap))
        waitForText("红楼梦")
        for (text in listOf("曹雪芹", "人民文学出版社", "1996-12", "59.7", "18.0", "32.0")) compose.onNodeWithText(text).assertExists()

        compose.onNodeWithText("拍照识别版权页").performClick()
        // The captured bytes are the page text itself. 出版日期 2020年5月 comes back as 2020-05 and 定价
        // 88 as 88.0.
        answerCamera(activity, "书名：石头记\n作者：曹霑\n出版社：中华书局\n出版日期：2020年5月\nISBN 978-7-000-00000-1\n定价：88".toByteArray())
        waitForText("石头记")
        for (text in listOf("曹霑", "中华书局", "2020-05", "88.0")) compose.onNodeWithText(text).assertExists()

        // The snackbar over the form takes the touches until it has gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("版权页识别成功").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("保存").performScrollTo()
        // A long press picks the photo from the gallery.
        compose.onNodeWithContentDescription("添加图片").performTouchInput { longClick() }
        // The long press must have started a GET_CONTENT request for a result. That same intent is
        // then answered with the photo Uri.
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val photo = Uri.parse("content://gallery/photo.jpg")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { byteArrayOf(-1, -40, -1, -32, 1, 2, 3).inputStream() }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(photo))
        // Once a photo is attached, the 添加图片 slot goes away and a 商品图片 node shows instead.
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("添加图片").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("商品图片").assertExists()

        compose.onNodeWithText("保存").performClick()
        // The save runs in the background, so the record is polled until the ISBN resolves.
        compose.waitUntil(5000) { runBlocking { IsbnRepository().getByIsbn("9787000000001") } != null }
        val book = runBlocking { IsbnRepository().getByIsbn("9787000000001") }!!
        // The record is stored under 9787000000001 because the page text's ISBN 978-7-000-00000-1
        // loses its hyphens. kfzStock 1260 equals what IsbnRepositoryTest reads for 9787020002207,
        // so that value comes from the barcode lookup, not from the OCR.
        assertEquals("石头记 曹霑 中华书局 2020-05 88.0 1260", listOf(book.title, book.author, book.publisher, book.pubDate, book.price, book.kfzStock).joinToString(" "))
        assertTrue(book.imagesLarge!!.startsWith(erp.baseUrl() + "/files/upload-"))

        isbn.performTextClearance()
        // With the ISBN empty, 保存 is disabled. A lone "-" enables it, but the server refuses that
        // save.
        compose.onNodeWithText("保存").assertIsNotEnabled()
        // A save the server rejects (no usable ISBN) says so.
        isbn.performTextInput("-")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(5000) { ShadowToast.showedToast("保存失败") }
    }
}
