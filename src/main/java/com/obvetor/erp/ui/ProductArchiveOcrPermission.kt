/*
 * Shows a snackbar telling the user that camera permission is required.
 */
package com.obvetor.erp.ui

import androidx.compose.material3.SnackbarHostState

/** 未授予相机权限时提示用户。 */
suspend fun showCameraPermissionNeeded(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("需要相机权限才能拍照")
}
