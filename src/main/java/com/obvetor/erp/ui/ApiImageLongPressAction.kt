/*
 * Long-press handler for a server image: it stores the pressed index in clickedImageIndex, then
 * either passes the URL to the caller's handler or falls back to launchCamera with the permission
 * and camera launchers and the temp file.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class ApiImageLongPressAction(
    private val index: Int,
    private val onApiImageClick: ((String) -> Unit)?,
    private val imageItem: ImageItem,
    private val clickedImageIndex: MutableState<Int?>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val hasCameraPermission: MutableState<Boolean>,
    private val context: Context,
    private val tempImageFile: File,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraImageUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        Log.d("ImageUploadSection", "长按API图片更换，index: $index")
        // Written before the branch, so the index is recorded whichever path handles the press.
        clickedImageIndex.value = index
        // Without an external handler the image is replaced via the camera
        if (onApiImageClick != null) {
            // Unlike the delete action, this passes the full URL with its query string.
            onApiImageClick.invoke((imageItem as ImageItem.UrlImage).url)
        } else {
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
}
