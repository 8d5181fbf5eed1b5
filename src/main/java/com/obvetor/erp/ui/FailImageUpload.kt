/*
 * Cleans up after a failed image upload by dropping the URI from the in-progress set, logging the
 * exception and toasting its message.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState

@Suppress("UNUSED_PARAMETER")
private fun failImageUpload(
    uri: Uri,
    e: Exception,
    context: Context,
    uploadingUris: MutableState<Set<Uri>>,
) {
    // Assigning a new set to the state lets Compose observers see the change.
    uploadingUris.value = uploadingUris.value - uri
    Log.e("ImageUploadSection", "上传异常", e)
    Toast.makeText(context, "图片上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
