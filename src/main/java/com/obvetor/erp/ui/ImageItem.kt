/*
 * Models an image as either a URL string or a local Uri with upload-state fields.
 */
package com.obvetor.erp.ui

import android.net.Uri

sealed class ImageItem {
    data class UrlImage(val url: String) : ImageItem()
    data class UriImage(val uri: Uri, val isUploading: Boolean = false, val uploadedUrl: String? = null) : ImageItem()
}
