/*
 * Waits 35 ms after a positive submit trigger, then confirms goodsSn as read after the wait, so
 * edits made during the delay are included.
 */
package com.obvetor.erp.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun confirmGoodsSnAfterDelay(
    confirmGoodsSn: (String) -> Unit,
    goodsSubmitTrigger: MutableState<Int>,
    goodsSn: MutableState<String>
) {
    if (goodsSubmitTrigger.value > 0) {
        delay(35)
        confirmGoodsSn(goodsSn.value)
    }
}
