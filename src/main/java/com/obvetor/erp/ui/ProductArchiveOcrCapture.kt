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

/** 拍照完成后 OCR 识别版权页并填表。 */
suspend fun recognizeCapturedImage(
    context: Context,
    savedUri: Uri,
    isbnRepository: IsbnRepository,
    snackbarHostState: SnackbarHostState,
    isOcrProcessing: MutableState<Boolean>,
    bookTitle: MutableState<String>,
    author: MutableState<String>,
    publisher: MutableState<String>,
    publicationDate: MutableState<String>,
    isbn: MutableState<String>,
    price: MutableState<String>,
    cameraImageUriForOcr: MutableState<Uri?>,
) {
    // The 500 ms pause runs before the processing flag is set, so no progress state is shown
    // during it.
    delay(500L)
    isOcrProcessing.value = true
    try {
        val file = uriToFile(context, savedUri)
        // A null result or a missing file gets the read-failure snackbar and never reaches the
        // repository.
        if (file != null && file.exists()) {
            Log.d("ProductArchive", "开始OCR识别，文件: ${file.absolutePath}")
            val ocrData = isbnRepository.versionPageOcr(file)
            if (ocrData != null) {
                Log.d("ProductArchive", "OCR识别成功: $ocrData")
                // Only the field updates switch to the main dispatcher; the snackbar after them
                // resumes on the caller's context.
                withContext(Dispatchers.Main) {
                    applyOcrResult(ocrData, bookTitle, author, publisher, publicationDate, isbn, price)
                }
                snackbarHostState.showSnackbar("版权页识别成功")
            } else {
                Log.e("ProductArchive", "OCR识别失败，返回null")
                snackbarHostState.showSnackbar("版权页识别失败")
            }
        } else {
            Log.e("ProductArchive", "文件不存在或无法读取")
            snackbarHostState.showSnackbar("图片文件读取失败")
        }
    } catch (e: Exception) {
        Log.e("ProductArchive", "OCR识别异常: ${e.message}", e)
        snackbarHostState.showSnackbar("识别失败: ${e.message ?: "未知错误"}")
    } finally {
        isOcrProcessing.value = false
        cameraImageUriForOcr.value = null
    }
}
