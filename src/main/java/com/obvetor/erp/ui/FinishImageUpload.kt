/*
 * Finishes an image upload: the URI leaves the in-progress set, then a non-null URL counts as
 * success (log, toast, callback) and null as failure (error log and toast).
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState

@Suppress("UNUSED_PARAMETER")
private fun finishImageUpload(
    uri: Uri,
    uploadedUrl: String?,
    context: Context,
    onImageUploaded: ((String) -> Unit)?,
    uploadingUris: MutableState<Set<Uri>>,
) {
    // The URI is removed before branching, so it happens on both outcomes.
    uploadingUris.value = uploadingUris.value - uri
    if (uploadedUrl != null) {
        Log.d("ImageUploadSection", "图片上传成功，URL: ${uploadedUrl}")
        Toast.makeText(context, "图片上传成功", Toast.LENGTH_SHORT).show()
        // With no callback set, the URL is only logged.
        onImageUploaded?.invoke(uploadedUrl)
    } else {
        Log.e("ImageUploadSection", "图片上传失败")
        Toast.makeText(context, "图片上传失败", Toast.LENGTH_SHORT).show()
    }
}
