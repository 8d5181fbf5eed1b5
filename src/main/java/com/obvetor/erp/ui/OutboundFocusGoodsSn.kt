/*
 * Requests goods-code input focus only when a focus request is pending, an order is loaded and no
 * query is running.
 */
package com.obvetor.erp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.obvetor.erp.model.ShippingOrderResponse

internal fun focusGoodsSnIfReady(
    goodsSnFocusRequester: FocusRequester,
    shouldFocusGoodsSn: MutableState<Int>,
    orderResponse: MutableState<ShippingOrderResponse?>,
    isLoading: MutableState<Boolean>
) {
    // A counter above zero marks a pending request, and it is not reset here.
    if (
        shouldFocusGoodsSn.value > 0 &&
        orderResponse.value != null &&
        !isLoading.value
    ) {
        goodsSnFocusRequester.requestFocus()
    }
}
