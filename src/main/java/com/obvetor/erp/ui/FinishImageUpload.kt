package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

@Suppress("UNUSED_PARAMETER")
private fun finishImageUpload(
    uri: Uri,
    uploadedUrl: Ref.ObjectRef<String?>,
    context: Context,
    onImageUploaded: ((String) -> Unit)?,
    uploadingUris: MutableState<Set<Uri>>,
) {
    // Drops the URI from the in-progress set before reporting, on success and failure alike.
    uploadingUris.value = uploadingUris.value - uri
    if (uploadedUrl.element != null) {
        Log.d("ImageUploadSection", "图片上传成功，URL: ${uploadedUrl.element}")
        Toast.makeText(context, "图片上传成功", Toast.LENGTH_SHORT).show()
        // Reached only with a non-null URL; a null callback is skipped.
        onImageUploaded?.invoke(uploadedUrl.element!!)
    } else {
        Log.e("ImageUploadSection", "图片上传失败")
        Toast.makeText(context, "图片上传失败", Toast.LENGTH_SHORT).show()
    }
}
