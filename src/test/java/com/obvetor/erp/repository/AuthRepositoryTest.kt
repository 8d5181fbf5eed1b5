/*
 * Gives each test a fresh erp and a reset app, and stops erp afterwards. A correct password gives
 * a token, and once that token is saved the warehouse list loads two entries. A wrong password
 * gives a failure whose message is also posted as the toast.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.stubs.ErpStub
import com.obvetor.erp.util.AppNavigator
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private lateinit var erp: ErpStub

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp() }
    @After fun tearDown() = erp.stop()

    @Test
    fun loginGivesTokenOrMessage() = runBlocking {
        val token = AuthRepository().login("cangguan", "654321").getOrThrow().token
        TokenManager.saveToken(token)
        assertEquals(2, WarehouseRepository().getWarehouseList().size)

        val wrong = AuthRepository().login("cangguan", "123456")
        assertEquals("用户名或密码错误", wrong.exceptionOrNull()?.message)
        assertEquals("用户名或密码错误", AppNavigator.toastMessage.value)
    }
}
