/*
 * A click handler object for deleting a server image: it cuts the URL at the first "?", then at
 * "&", and passes that base URL to the optional delete callback.
 */
package com.obvetor.erp.ui

import android.util.Log

internal class ApiImageDeleteAction(
    private val imageItem: ImageItem,
    private val index: Int,
    private val onApiImageDelete: ((String) -> Unit)?
) : () -> Unit {
    /**
     * Expects imageItem to be a UrlImage, since the URL is read through a cast.
     */
    override fun invoke() {
        // Drop the query part (e.g. a timestamp) to get the original URL
        val originalUrl =
            (imageItem as ImageItem.UrlImage).url.split("?")[0].split("&")[0]
        Log.d(
            "ImageUploadSection",
            "点击删除API图片，index: $index, 原始URL: $originalUrl, 带时间戳URL: ${imageItem.url}"
        )
        if (onApiImageDelete != null) {
            onApiImageDelete.invoke(originalUrl)
        }
    }
}
