/*
 * Checks that checkVersion works without logging in. erp is told that the latest version is 3.2
 * and forced, and the result must carry both, plus a download URL that erp serves with 200. After
 * erp stops, the same call must return a failed Result rather than throw.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppVersionRepositoryTest {
    @Test
    fun checksVersionWithoutLogin() = runBlocking {
        val erp = TestSupport.startErp()
        TestSupport.resetApp()
        try {
            erp.setLatestVersion("3.2", true)
            val info = AppVersionRepository().checkVersion().getOrThrow()
            assertEquals("3.2" to true, info.latestVersionName to info.forceUpdate)
            assertEquals(erp.baseUrl() + "/files/erp-3.2.apk", info.downloadUrl)
            assertEquals(200, (URL(info.downloadUrl).openConnection() as HttpURLConnection).responseCode)
        } finally {
            erp.stop()
        }
        assertTrue(AppVersionRepository().checkVersion().isFailure)
    }
}
