package com.obvetor.erp.util

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    @Test
    fun robolectricLoadsAppResources() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("书名", ctx.getString(com.obvetor.erp.R.string.book_title))
    }
}
