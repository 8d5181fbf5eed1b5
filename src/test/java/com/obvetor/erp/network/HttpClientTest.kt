/*
 * Checks that a 404 for an unknown path comes back from HttpClient.get as an HttpStatusException.
 * It must carry the status and the message 请求失败: HTTP 404, and that same message must also be
 * posted to AppNavigator.toastMessage. erp is stopped in finally even when an assertion fails.
 */
package com.obvetor.erp.network

import com.obvetor.erp.TestSupport
import com.obvetor.erp.util.AppNavigator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    @Test
    fun nonJsonErrorIsStatusFailure() = runBlocking {
        val erp = TestSupport.startErp()
        try {
            TestSupport.resetApp()
            val error = HttpClient.get("${erp.baseUrl()}/api/no/such/path") { it }.exceptionOrNull()
            assertEquals(404, (error as HttpException.HttpStatusException).statusCode)
            assertEquals("请求失败: HTTP 404", error.message)
            assertEquals(error.message, AppNavigator.toastMessage.value)
        } finally {
            erp.stop()
        }
    }
}
