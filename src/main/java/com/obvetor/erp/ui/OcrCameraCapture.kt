/*
 * Runs recognition on a captured photo and fills the form states from the result. After a short
 * delay it raises the processing flag, turns the saved Uri into a file and passes that file to the
 * repository's recognition call. A non-null result is written into the fields on the main thread
 * through applyOcrResult. Each outcome, including a thrown exception, ends in one snackbar
 * message, and the finally block then clears the flag and the pending image Uri.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.obvetor.erp.repository.IsbnRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runOcrCameraCapture(
    context: Context,
    savedUri: Uri,
    isbnRepository: IsbnRepository,
    snackbarHostState: SnackbarHostState,
    isOcrProcessingState: MutableState<Boolean>,
    bookTitleState: MutableState<String>,
    authorState: MutableState<String>,
    publisherState: MutableState<String>,
    publicationDateState: MutableState<String>,
    isbnState: MutableState<String>,
    priceState: MutableState<String>,
    cameraImageUriForOcrState: MutableState<Uri?>
) {
    // Waits half a second before the processing flag is set or the file is read.
    delay(500)
    isOcrProcessingState.value = true
    try {
        try {
            val imageFile = uriToFile(context, savedUri)
            // A null file and a file that does not exist both take the same read-failure branch.
            if (imageFile != null && imageFile.exists()) {
                Log.d("RealPhotoInventory", "开始OCR识别，文件: ${imageFile.absolutePath}")
                val ocrResult = isbnRepository.versionPageOcr(imageFile)
                if (ocrResult != null) {
                    Log.d("RealPhotoInventory", "OCR识别成功: $ocrResult")
                    withContext(Dispatchers.Main) {
                        applyOcrResult(
                            ocrResult,
                            bookTitleState,
                            authorState,
                            publisherState,
                            publicationDateState,
                            isbnState,
                            priceState
                        )
                    }
                    // showSnackbar suspends until the message is dismissed, so the processing flag
                    // stays true while it is visible.
                    snackbarHostState.showSnackbar("版权页识别成功")
                } else {
                    Log.e("RealPhotoInventory", "OCR识别失败，返回null")
                    snackbarHostState.showSnackbar("版权页识别失败")
                }
            } else {
                Log.e("RealPhotoInventory", "文件不存在或无法读取")
                snackbarHostState.showSnackbar("图片文件读取失败")
            }
        } catch (e: Exception) {
            Log.e("RealPhotoInventory", "OCR识别异常: ${e.message}", e)
            snackbarHostState.showSnackbar("识别失败: ${e.message ?: "未知错误"}")
        }
    } finally {
        isOcrProcessingState.value = false
        cameraImageUriForOcrState.value = null
    }
}
