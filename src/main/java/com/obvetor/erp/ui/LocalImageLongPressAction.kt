/*
 * Long-press handler for a local image: it records the pressed index in clickedImageIndex, then
 * always opens the camera through launchCamera, because unlike the server-image version it has no
 * external handler.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class LocalImageLongPressAction(
    private val index: Int,
    private val clickedImageIndex: MutableState<Int?>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val hasCameraPermission: MutableState<Boolean>,
    private val context: Context,
    private val tempImageFile: File,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraImageUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        Log.d("ImageUploadSection", "长按本地图片更换，index: $index")
        // Stored before launchCamera runs, so the index is set whatever that call then does.
        clickedImageIndex.value = index
        launchCamera(
            permissionLauncher,
            hasCameraPermission,
            context,
            tempImageFile,
            cameraLauncher,
            cameraImageUri
        )
    }
}
