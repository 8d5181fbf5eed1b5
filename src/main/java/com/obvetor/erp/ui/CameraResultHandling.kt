/*
 * Waits half a second after a camera capture, then passes the saved URI and all of the image
 * section's state to handleCameraResult, logging before and after. It suspends, so it has to run
 * inside a coroutine.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import com.obvetor.erp.repository.ImageUploadRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun handleCameraResultAfterDelay(
    savedUri: Uri,
    localImages: List<Uri>,
    apiImages: List<String>,
    onApiImageDelete: (String) -> Unit,
    maxImages: Int,
    onImagesChanged: (List<Uri>) -> Unit,
    allImages: List<ImageItem>,
    context: Context,
    clickedImageIndex: MutableState<Int?>,
    coroutineScope: CoroutineScope,
    imageUploadRepository: ImageUploadRepository,
    uploadingUris: MutableState<Set<Uri>>,
    onImageUploaded: (String) -> Unit
) {
    // 等待500毫秒后再处理拍照结果
    delay(500)
    Log.d("ImageUploadSection", "处理拍照结果，uri: $savedUri")
    // Every argument is forwarded unchanged and in the same order, and the coroutineScope is
    // passed on rather than used here.
    handleCameraResult(savedUri, localImages, apiImages, onApiImageDelete, maxImages, onImagesChanged, allImages,
        context, clickedImageIndex, coroutineScope, imageUploadRepository, uploadingUris, onImageUploaded)
    // This function reads no updated list itself; the log text points to onImagesChanged as the
    // place where changes arrive.
    Log.d("ImageUploadSection", "处理完成，当前localImages数量应该在onImagesChanged回调中更新")
}
