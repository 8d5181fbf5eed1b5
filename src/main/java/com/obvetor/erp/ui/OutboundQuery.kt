/*
 * Runs one lookup of a pending shipping number through the repository and publishes the result
 * into shared Compose state. A non-empty order list starts an order session. An empty list, a
 * failed result or an ordinary exception clears the session, and failures are spoken aloud. In
 * every case that reaches finally, the loading flag, the pending query and the input field are
 * reset, and at most one focus counter is bumped.
 */
package com.obvetor.erp.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.obvetor.erp.model.OrderItem
import com.obvetor.erp.model.ShippingOrderResponse
import com.obvetor.erp.repository.PrintLogicRepository
import com.obvetor.erp.util.TtsHelper
import java.util.concurrent.CancellationException

internal suspend fun outboundQuery(
    queryShippingNo: MutableState<String?>,
    printLogicRepository: PrintLogicRepository,
    isLoading: MutableState<Boolean>,
    orderResponse: MutableState<ShippingOrderResponse?>,
    orders: MutableState<List<OrderItem>>,
    hasShipped: MutableState<Boolean>,
    sessionShippingNo: MutableState<String>,
    shippingNo: MutableState<String>,
    shouldFocusGoodsSn: MutableState<Int>,
    shouldFocusShippingNo: MutableState<Int>
) {
    // A null pending number means no query was requested, so nothing, including isLoading, is
    // touched.
    val sn = queryShippingNo.value ?: return
    isLoading.value = true
    // Focus choices are recorded here and applied only in finally, after isLoading is false, so
    // focusGoodsSnIfReady sees a finished load.
    var shouldFocusGoods = false
    var shouldFocusShip = false
    try {
        printLogicRepository.getByShippingNo(sn)
            .onSuccess { response: ShippingOrderResponse ->
                if (response.orders.isNotEmpty()) {
                    orderResponse.value = response
                    orders.value = response.orders.toMutableList()
                    hasShipped.value = false
                    // Falls back to the queried number when the response carries a blank one; for
                    // example, "  " trims to "" and sn is kept.
                    sessionShippingNo.value = response.shippingNo.trim().ifBlank { sn }
                    Log.d("OutboundScreen", "查询成功，订单数量: ${orders.value.size}")
                    Log.d(
                        "OutboundScreen",
                        "订单goodsSn列表: ${orders.value.map { it.goodsSn }}"
                    )
                    shouldFocusGoods = true
                } else {
                    // An empty order list is treated as a miss: the session is cleared and focus
                    // goes back to the shipping-number field.
                    sessionShippingNo.value = ""
                    orderResponse.value = null
                    orders.value = emptyList()
                    shouldFocusShip = true
                }
            }
            .onFailure { e: Throwable ->
                val message = e.message?.takeIf { value -> value.isNotBlank() } ?: "查询失败"
                TtsHelper.speak(message)
                sessionShippingNo.value = ""
                orderResponse.value = null
                orders.value = emptyList()
                shouldFocusShip = true
            }
    } catch (e: CancellationException) {
        // 协程取消异常直接重新抛出，不记录错误日志
        throw e
    } catch (e: Exception) {
        // 检查是否是"The coroutine scope left the composition"错误
        val isLeftCompositionError = e.message?.contains("The coroutine scope left the composition") == true ||
                e.message?.contains("LeftCompositionCancellationException") == true ||
                e.javaClass.simpleName == "LeftCompositionCancellationException"
        
        // When the error is recognised as the scope leaving composition, state stays untouched and
        // no focus flag is set.
        if (!isLeftCompositionError) {
            // 记录其他错误
            Log.e("OutboundScreen", "查询异常: ${e.message}", e)
            // 显示错误信息
            val errorMsg = e.message?.takeIf { it.isNotBlank() } ?: "查询失败"
            TtsHelper.speak(errorMsg)
            sessionShippingNo.value = ""
            orderResponse.value = null
            orders.value = emptyList()
            shouldFocusShip = true
        }
        // 如果是"left composition"错误，则忽略
    } finally {
        // 确保无论成功还是失败，都更新状态
        isLoading.value = false
        // 清空查询状态
        queryShippingNo.value = null
        // 查询完成后清空输入框和更新焦点状态
        shippingNo.value = ""
        // 如果有订单数据，聚焦到可扫描商品码输入框
        if (shouldFocusGoods) {
            // Incrementing instead of setting a flag gives each completed query a new value, so
            // repeated queries still notify observers.
            shouldFocusGoodsSn.value = shouldFocusGoodsSn.value + 1
        } else if (shouldFocusShip) {
            // 如果查询失败或没有订单，聚焦到出库单号输入框
            shouldFocusShippingNo.value = shouldFocusShippingNo.value + 1
        }
    }
}
