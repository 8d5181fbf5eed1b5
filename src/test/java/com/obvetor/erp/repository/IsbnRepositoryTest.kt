package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.network.HttpClient
import com.obvetor.erp.stubs.ErpStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IsbnRepositoryTest {
    private lateinit var erp: ErpStub
    private val repo = IsbnRepository()

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp(); TestSupport.loginAs() }
    @After fun tearDown() = erp.stop()

    @Test
    fun looksUpEditsAndStocksBooks() = runBlocking {
        val book = repo.getByIsbnResult("9787020002207").getOrThrow()
        assertEquals(listOf("红楼梦", "1996-12"), listOf(book.title, book.pubDate))
        assertEquals(listOf(59.7, 32.0, 18.0), listOf(book.price, book.humanPrice, book.bsMinPrice))
        assertEquals(listOf(1260, 36), listOf(book.kfzStock, book.bs3mSale))
        // A missing ISBN fails with a message that ends in the ISBN that was asked for.
        assertEquals("未找到该ISBN的图书信息: 9780000000000", repo.getByIsbnResult("9780000000000").exceptionOrNull()?.message)

        // An edit that carries an ISBN succeeds even with a null author. One without an ISBN is
        // refused.
        assertTrue(repo.modifyIsbn(mapOf("isbn" to "9787506366540", "title" to "活着", "pubdate" to "2012-08", "author" to null)))
        assertEquals("活着" to "2012-08", repo.getByIsbn("9787506366540")!!.let { it.title to it.pubDate })
        assertFalse(repo.modifyIsbn(mapOf("title" to "无ISBN")))

        val stock = mapOf("isbn" to "9787506366540", "stockLocation" to "C-01", "stock" to 2, "warehouseId" to 1)
        assertTrue(repo.realImageStock(stock))
        assertEquals(2, erp.stockQuantity(1, "9787506366540", "C-01"))
        // The same stock request without warehouseId is refused.
        assertFalse(repo.realImageStock(stock - "warehouseId"))
    }

    @Test
    fun assessesAndReadsCopyrightPage() = runBlocking {
        val keep = repo.assess("9787020002207")!!
        // A recycle verdict comes with its colour. 9787208061644 is assessed but not recycled, and
        // an unknown ISBN gives null.
        assertEquals(listOf(32.0, true, "#C8E6C9", "1996-12"), listOf(keep.humanPrice, keep.recycle, keep.color, keep.pubDate))
        assertEquals(false, repo.assess("9787208061644")!!.recycle)
        assertNull(repo.assess("9780000000000"))
        // A field the server sends as JSON null is absent, not the text "null".
        HttpClient.postData("${erp.baseUrl()}/api/isbn/modifyIsbn", mapOf("isbn" to "9787208061644", "author" to JSONObject.NULL)) { true }
        assertNull(repo.assess("9787208061644")!!.author)

        val page = File.createTempFile("ocr", ".jpg").apply {
            writeText("书名：活着\n作者：余华\n出版社：作家出版社\n出版日期：2012年8月\nISBN 978-7-5063-6654-0\n定价：20.00元")
        }
        // 2012年8月 becomes 2012-08, 978-7-5063-6654-0 loses its hyphens to give 9787506366540, and
        // 20.00元 is read as 20.0. An empty file gives null.
        assertEquals(IsbnRepository.OcrResult("活着", "余华", "作家出版社", "2012-08", "9787506366540", 20.0), repo.versionPageOcr(page))
        page.writeBytes(ByteArray(0))
        assertNull(repo.versionPageOcr(page))
    }
}
