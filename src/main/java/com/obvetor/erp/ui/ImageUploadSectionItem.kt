/*
 * Renders one cell of the image upload grid from a list of ImageItem values. The object carries
 * every dependency a cell needs. invoke looks up the item by grid index and wraps it in an 80dp
 * card with 8dp rounded corners. Remote images are drawn by ImageCardContent. Local ones are drawn
 * by an ImageUploadSectionImage object that is built during composition and then called with the
 * card's content scope as receiver. The launchers, temp file and shared states pass through
 * untouched, and the receiving composables decide how to use them.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Every cell gets the same MutableState objects, so a change to clickedImageIndex,
 * hasCameraPermission or cameraImageUri from one cell is seen by all cells.
 */
class ImageUploadSectionItem(private val items: List<ImageItem>, private val onApiImageClick: ((String) -> Unit)?, private val context: Context, private val tempImageFile: File, private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val onApiImageDelete: ((String) -> Unit)?, private val clickedImageIndex: MutableState<Int?>, private val hasCameraPermission: MutableState<Boolean>, private val cameraImageUri: MutableState<Uri?>, private val localImages: List<Uri>, private val apiImages: List<String>, private val onImagesChanged: (List<Uri>) -> Unit, private val uploadingUris: MutableState<Set<Uri>>) {
    // One grid cell: an 80dp card for either a remote (URL) image or a local (URI) image.
    @Composable
    fun invoke(lazyGridItemScope: LazyGridItemScope, index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        // The Box has no size of its own: the 80dp card sets the cell's size, and TopStart pins it
        // to the corner.
        androidx.compose.foundation.layout.Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // Both branches build the same card shape and size. They differ only in which
            // composable fills the card and which lists and callbacks it receives.
            when (item) {
                is ImageItem.UrlImage -> {
                    // URL cards pass the grid index to onApiImageClick and onApiImageDelete.
                    androidx.compose.material3.Card(
                        modifier = Modifier.size(80.dp),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                        content = { ImageCardContent(item, index, onApiImageClick, context, tempImageFile, cameraLauncher, permissionLauncher, onApiImageDelete, clickedImageIndex, hasCameraPermission, cameraImageUri) }
                    )
                }
                is ImageItem.UriImage -> {
                    // Local cards also get localImages, apiImages and uploadingUris. Here index is
                    // the position in items, which can differ from the position in localImages.
                    androidx.compose.material3.Card(
                        modifier = Modifier.size(80.dp),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                        content = { ImageUploadSectionImage(item, index, context, tempImageFile, cameraLauncher, permissionLauncher, localImages, apiImages, onImagesChanged, clickedImageIndex, hasCameraPermission, cameraImageUri, uploadingUris)(this) }
                    )
                }
            }
        }
    }
}
