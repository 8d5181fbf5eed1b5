/*
 * Uploads a small temp file as a logged-in user. The returned URL must lie under erp's /files/,
 * end in .jpg and serve exactly the uploaded bytes. erp is started fresh and the app reset before
 * each test, and erp is stopped after.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.stubs.ErpStub
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageUploadRepositoryTest {
    private lateinit var erp: ErpStub

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp(); TestSupport.loginAs() }
    @After fun tearDown() = erp.stop()

    @Test
    fun uploadGivesUrlServingTheBytes() = runBlocking {
        val photo = File.createTempFile("cover", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, 0, 13, 10, 45, 45)) }
        val url = ImageUploadRepository().uploadImage(photo)!!
        assertTrue(url, url.startsWith(erp.baseUrl() + "/files/") && url.endsWith(".jpg"))
        assertArrayEquals(photo.readBytes(), URL(url).readBytes())

        // Uploading an empty file must give null rather than a URL.
        photo.writeBytes(ByteArray(0))
        assertNull(ImageUploadRepository().uploadImage(photo))
    }
}
