/*
 * Checks the warehouse list, then what happens when the server stops recognising the session.
 * After forgetTokens the next request gets HTTP 401. The repository then returns an empty list,
 * clears the stored token and posts the expiry toast.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.stubs.ErpStub
import com.obvetor.erp.util.AppNavigator
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WarehouseRepositoryTest {
    private lateinit var erp: ErpStub

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp(); TestSupport.loginAs() }
    @After fun tearDown() = erp.stop()

    @Test
    fun listsWarehousesAndClearsExpiredToken() = runBlocking {
        val list = WarehouseRepository().getWarehouseList()
        assertEquals(listOf(1 to "杭州一号仓", 2 to "上海二号仓"), list.map { it.id to it.name })
        assertEquals("HZ01", list[0].code)

        erp.forgetTokens()
        assertTrue(WarehouseRepository().getWarehouseList().isEmpty())
        assertNull(TokenManager.getToken())
        // The toast text comes from the app and differs from the server's 401 message.
        assertEquals("登录已过期，请重新登录", AppNavigator.toastMessage.value)
    }
}
