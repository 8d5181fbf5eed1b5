/*
 * Renders one existing image as a grid cell, with the picture cropped to fill the cell. While the
 * image uploads, a half-transparent black layer with a spinner covers it, and a button in the
 * top-right corner removes it. Tapping the picture stores this cell's index in the shared
 * clickedImageIndex before calling launchCamera, so the shared state holds the position to
 * replace. Removal maps the grid index into localImages and passes a new filtered list to
 * onImagesChanged, leaving server images untouched.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * uploadingUris is shared state: an image counts as uploading if either its own flag is set or its
 * URI is in that set.
 */
internal class ImageUploadSectionImage(
    private val imageItem: ImageItem,
    private val index: Int,
    private val context: Context,
    private val tempImageFile: File,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val localImages: List<Uri>,
    private val apiImages: List<String>,
    private val onImagesChanged: (List<Uri>) -> Unit,
    private val clickedImageIndex: MutableState<Int?>,
    private val hasCameraPermission: MutableState<Boolean>,
    private val cameraImageUri: MutableState<Uri?>,
    private val uploadingUris: MutableState<Set<Uri>>
) {

    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // This is an unchecked cast, so an ImageItem of any other subtype throws
        // ClassCastException; only UriImage items may be passed here.
        with(imageItem as ImageItem.UriImage) {
            val imageUri = uri
            val isUploading = imageItem.isUploading

            // Children of the Box draw in order, so the overlay covers the picture and the remove
            // button is drawn on top of both; the button sets its own TopEnd alignment.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // index is a remember key, so each cell's lambda writes its own current position
                // rather than one captured for an earlier position.
                val onImageClick = remember(index, context, tempImageFile, cameraLauncher, permissionLauncher) {
                    {
                        // 记录被点击图片的位置，拍照后替换该图片
                        clickedImageIndex.value = index
                        launchCamera(permissionLauncher, hasCameraPermission, context, tempImageFile, cameraLauncher, cameraImageUri)
                    }
                }
                ClickableAsyncImage(
                    imageUrl = imageUri,
                    contentDescription = "商品图片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onClick = onImageClick
                )
                
                // 如果正在上传，显示加载指示器
                if (isUploading || uploadingUris.value.contains(imageUri)) {
                    // The overlay is drawn after the image, so it dims the picture while the
                    // spinner is shown.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White
                        )
                    }
                }
                
                // 删除按钮（右上角）
                val onRemoveClick = remember(index, localImages, apiImages, onImagesChanged) {
                    {
                        // 列表中先排服务器图片，其后为本地图片
                        val localIndex = index - apiImages.size
                        // Worked example: with 2 server images and 3 local ones, index 3 gives
                        // localIndex 1, which removes the second local image. Index 1 gives -1,
                        // which is outside the indices, so nothing changes.
                        if (localIndex in localImages.indices) {
                            // filterIndexed returns a new list without that position; the caller
                            // receives it through onImagesChanged rather than having the original
                            // list modified.
                            onImagesChanged(localImages.filterIndexed { i, _ -> i != localIndex })
                        }
                    }
                }
                IconButton(
                    onClick = onRemoveClick,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(32.dp)
                ) {
                    ImageUploadSectionIcon()
                }
            }
        }
    }
}
