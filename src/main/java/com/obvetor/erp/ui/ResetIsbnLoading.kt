package com.obvetor.erp.ui

/**
 * 重置ISBN加载状态
 */
fun resetIsbnLoading(
    isLoadingIsbnState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Only the flag is reset; form fields keep their current values.
    isLoadingIsbnState.value = false
}
