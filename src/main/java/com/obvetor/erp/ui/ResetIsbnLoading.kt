/*
 * Clears the ISBN loading flag by passing false to the setter.
 */
package com.obvetor.erp.ui

/**
 * 重置ISBN加载状态
 */
fun resetIsbnLoading(
    setIsLoadingIsbn: (Boolean) -> Unit
) {
    setIsLoadingIsbn(false)
}
