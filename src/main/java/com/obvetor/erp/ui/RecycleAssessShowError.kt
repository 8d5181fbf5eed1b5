/*
 * Shows the exception message after a fixed prefix in a snackbar, suspending until the snackbar is
 * dismissed.
 */
package com.obvetor.erp.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showRecycleAssessError(
    snackbarHostState: SnackbarHostState,
    e: Exception
) {
    snackbarHostState.showSnackbar("请求异常: ${e.message}")
}
