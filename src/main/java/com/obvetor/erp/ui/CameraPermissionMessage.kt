/*
 * Shows one fixed snackbar message on the given host, suspending until it is dismissed.
 */
package com.obvetor.erp.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraPermissionMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("需要相机权限才能拍照")
}
