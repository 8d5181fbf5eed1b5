/*
 * Drives PrintLogicRepository against a fresh ErpStub server for each test. setUp starts the
 * server and then calls TestSupport.resetApp and loginAs before any request is made, and tearDown
 * stops the server. One test follows a shipping order through lookup, a first shipment and a
 * repeated one. The other walks a pick batch from listing through to waybill printing. Every step
 * changes server state that a later assertion reads, so the order of calls inside each test
 * matters.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.TestSupport
import com.obvetor.erp.stubs.ErpStub
import com.obvetor.erp.util.AppNavigator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintLogicRepositoryTest {
    private lateinit var erp: ErpStub
    private val repo = PrintLogicRepository()

    @Before fun setUp() { erp = TestSupport.startErp(); TestSupport.resetApp(); TestSupport.loginAs() }
    @After fun tearDown() = erp.stop()

    @Test
    fun shipsAnOrderOnlyOnce() = runBlocking {
        val order = repo.getByShippingNo("YT8800000001").getOrThrow()
        assertEquals(listOf("9787020002207", "9787544253994"), order.orders.map { it.goodsSn })
        assertEquals(listOf(1, 1, 35.0), order.orders[0].let { listOf(it.stockId, it.stock, it.singlePrice) })
        // The status text follows the server's delivered flag: 待发货 before shipping and 已发货 after
        // it.
        assertEquals("待发货", order.tradeStatusDesc)

        assertEquals(PrintLogicRepository.ShipResult(true, "发货成功"), repo.shipOrder("YT8800000001"))
        assertTrue(erp.isDelivered("YT8800000001"))
        // The second shipment is refused by the server with a message containing 请勿重复发货, and
        // shipOrder reports this as success false with that message.
        val again = repo.shipOrder("YT8800000001")
        assertFalse(again.success)
        assertTrue(again.message!!, again.message!!.contains("请勿重复发货"))
        // A refused shipment is a business failure, so it posts no toast. The expired-token case
        // in WarehouseRepositoryTest does post one.
        assertNull(AppNavigator.toastMessage.value)
        assertEquals("已发货", repo.getByShippingNo("YT8800000001").getOrThrow().tradeStatusDesc)
        // An unknown shipping number gets success false from the server, which getByShippingNo
        // turns into a failed Result.
        assertTrue(repo.getByShippingNo("NOPE").isFailure)
    }

    @Test
    fun picksBatchLinesAndGetsWaybills() = runBlocking {
        val batch = repo.pickBatchList(1).records[0]
        assertEquals("PB20250301-01", batch.pickBatch)
        // The counts come from the statuses of the batch's lines: 3 lines, with one each waiting
        // to pick, picked and waiting to print.
        assertEquals(listOf(3, 1, 1, 1), batch.let { listOf(it.pickCount, it.waitPickCount, it.pickSuccessCount, it.waitPrintCount) })
        val lines = repo.pickBatchDetail("PB20250301-01")
        assertEquals(listOf(101, 102, 103), lines.map { it.id })
        assertEquals(listOf(false, true, false), lines.map { it.isPicked })
        assertEquals("已拣货", lines[1].pickStatusDesc)
        // An unknown batch is refused by the server, and pickBatchDetail returns an empty list.
        assertTrue(repo.pickBatchDetail("NOPE").isEmpty())
        assertTrue(repo.updatePickStatus(101, "PICK_STATUS_PICK_SUCCESS"))
        // The server accepts only known pick statuses, so an unknown one gives false.
        assertFalse(repo.updatePickStatus(101, "NO_SUCH_STATUS"))

        assertTrue(repo.scanSetWaitPrint("9787020002207", 1, "PB20250301-01").first)
        assertFalse(repo.scanSetWaitPrint("9787020002207", 1, "PB20250301-01").first)
        // 201 is from another batch of warehouse 1 that already waits to print, which shows the
        // list spans all of the warehouse's batches.
        assertEquals(listOf(101, 103, 201), repo.pickWaitPrintList(1).map { it.id })
        assertEquals(listOf("1" to "中通快递", "2" to "圆通速递"), repo.getEnablePostSetting().map { it.id to it.serviceName })

        // Line ids go in groups. Courier 1 prints through the pdd component, so there is one
        // document per line under pdd, and each waybill number starts with that courier's prefix.
        val pdd = repo.wayBillGet(listOf(listOf(101), listOf(103)), "1")!!
        assertEquals(2, pdd.getJSONObject("pdd").getJSONObject("task").getJSONArray("documents").length())
        assertTrue(pdd.getJSONArray("waybills").getJSONObject(0).getString("postNo").startsWith("73"))
        val tb = repo.wayBillGetAndSend("DD250301004", "PB20250301-02", "2").getOrThrow()!!
        assertTrue(tb.has("tb"))
        // Once sent, the line is no longer waiting to print, so sending it again fails. With 101,
        // 103 and 201 all sent, the wait-print list ends empty.
        assertTrue(repo.wayBillGetAndSend("DD250301004", "PB20250301-02", "2").isFailure)
        assertTrue(repo.pickWaitPrintList(1).isEmpty())
    }
}
