/*
 * Shows one fixed failure message through the given SnackbarHostState; invoke suspends until that
 * snackbar is dismissed.
 */
package com.obvetor.erp.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** 显示查询失败提示。 */
private class RecycleAssessNotFoundAction(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("未查询到或请求失败")
    }
}
