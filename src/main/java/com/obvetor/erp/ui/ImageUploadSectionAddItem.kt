/*
 * Renders an 80dp grey card with a plus icon as one lazy-grid cell for adding an image. A tap
 * clears the shared clickedImageIndex, then passes the permission launcher, camera-permission
 * state, context, temp file, camera launcher and camera URI state to launchCamera. A long press
 * clears the same index and calls launchGallery instead. The context, file, launchers and
 * MutableState holders come from the caller, and ImageUploadSectionImage receives the same kinds
 * of values, so whatever index the last click left is what both cells share.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Grid cell that starts a camera capture for a new image rather than replacing an existing one;
 * a long press picks the new image from the gallery instead.
 */
internal class ImageUploadSectionAddItem(
    private val context: Context,
    private val tempImageFile: File,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val clickedImageIndex: MutableState<Int?>,
    private val hasCameraPermission: MutableState<Boolean>,
    private val cameraImageUri: MutableState<Uri?>
) {

    /**
     * combinedClickable is an ExperimentalFoundationApi member, so the opt-in is needed; the cell
     * is composed within the grid item scope it is given.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        with(itemScope) {
            // The tap lambda survives recomposition and is rebuilt only when one of these four
            // keys changes; the MutableState holders are read through the class fields at click
            // time, so they need no key.
            val handleAddImage = remember(context, tempImageFile, cameraLauncher, permissionLauncher) {
                {
                    Log.d("ImageUploadSection", "点击添加图片按钮（拍照）")
                    // This must run before launchCamera, otherwise an index left by an earlier tap
                    // on an existing image would still be set when the capture starts.
                    clickedImageIndex.value = null // 新添加图片时清除索引
                    // Permission handling is delegated to launchCamera, which receives both the
                    // permission launcher and the hasCameraPermission state along with the camera
                    // launcher.
                    launchCamera(permissionLauncher, hasCameraPermission, context, tempImageFile, cameraLauncher, cameraImageUri)
                }
            }
            // The long-press path resets the index in the same way but calls launchGallery
            // directly, without passing through the permission launcher.
            Card(
                modifier = Modifier
                    .size(80.dp)
                    .combinedClickable(onClick = handleAddImage, onLongClick = {
                        clickedImageIndex.value = null
                        launchGallery(galleryLauncher)
                    }),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFFE0E0E0) // 灰色背景
                )
            ) {
                // The Box fills the card so that Center alignment can place the icon in the
                // middle.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // A 32dp icon inside the 80dp card leaves (80 - 32) / 2 = 24dp on each side.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "添加图片",
                        modifier = Modifier.size(32.dp),
                        tint = Color.Gray
                    )
                }
            }
        }
    }
}
