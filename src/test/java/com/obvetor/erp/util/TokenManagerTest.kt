/*
 * Checks TokenManager's stored session. A warehouse id of zero is not kept as an id, though its
 * name is. clearToken drops the token but keeps the warehouse, which only clearWarehouse removes.
 */
package com.obvetor.erp.util

import com.obvetor.erp.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    @Test
    fun warehouseIdMustBePositiveAndSurvivesLogout() {
        TestSupport.resetApp()
        assertNull(TokenManager.getWarehouseId())
        TokenManager.saveWarehouseId(0, "无效仓")
        assertNull(TokenManager.getWarehouseId())
        assertEquals("无效仓", TokenManager.getWarehouseName())

        TokenManager.saveWarehouseId(2, "上海二号仓")
        TokenManager.saveToken("t")
        // Logging out this way leaves warehouse 2 selected.
        TokenManager.clearToken()
        assertNull(TokenManager.getToken())
        assertEquals(2, TokenManager.getWarehouseId())

        TokenManager.clearWarehouse()
        assertNull(TokenManager.getWarehouseId())
    }
}
