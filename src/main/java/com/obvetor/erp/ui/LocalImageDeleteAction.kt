/*
 * Removes one local image from a shown list that puts server images first, then reports the new
 * list.
 */
package com.obvetor.erp.ui

import android.net.Uri
import android.util.Log

internal class LocalImageDeleteAction(
    private val index: Int,
    private val localImages: List<Uri>,
    private val apiImages: List<String>,
    private val onImagesChanged: (List<Uri>) -> Unit
) : () -> Unit {
    override fun invoke() {
        Log.d("ImageUploadSection", "点击删除按钮，index: $index")
        val newImages = localImages.toMutableList()
        // Local images are listed after the API images
        val uriIndex = index - apiImages.size
        // With 2 server images, index 3 gives uriIndex 1; an index on a server image goes
        // negative, and nothing is removed or reported.
        if (uriIndex in newImages.indices) {
            newImages.removeAt(uriIndex)
            onImagesChanged(newImages)
        }
    }
}
