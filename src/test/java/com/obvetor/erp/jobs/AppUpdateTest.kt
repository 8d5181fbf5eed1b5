package com.obvetor.erp.jobs

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvetor.erp.AppTest
import com.obvetor.erp.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class AppUpdateTest : AppTest() {
    private val app get() = TestSupport.context as Application

    private fun checkUpdate() {
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
    }

    private fun installerIntent(): Intent {
        var intent: Intent? = null
        compose.waitUntil(5_000) {
            ShadowLooper.idleMainLooper() // the installer is started from Dispatchers.Main
            intent = shadowOf(app).nextStartedActivity
            intent?.action == Intent.ACTION_VIEW
        }
        return intent!!
    }

    @Test
    fun checkUpdateSameOptionalForcedAndFailed() {
        TestSupport.loginAs()
        launch()
        compose.onNodeWithText("我的").performClick()
        checkUpdate()
        compose.waitUntil(5_000) { ShadowToast.showedToast("当前已是最新版本") }

        // Without the install permission the download fails.
        erp.setLatestVersion("3.2", true)
        checkUpdate()
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("下载失败") }

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).clearNextStartedActivities()
        erp.setLatestVersion("3.3", false)
        checkUpdate()
        waitForText("发现新版本")
        compose.onNodeWithText("立即更新").performClick()
        assertEquals("application/vnd.android.package-archive", installerIntent().type)

        // A forced update downloads at once; the installer gets the FileProvider URI.
        erp.setLatestVersion("3.4", true)
        checkUpdate()
        assertEquals("content://com.obvetor.erp.fileprovider/downloads/erp_update.apk", installerIntent().data.toString())
    }
}
