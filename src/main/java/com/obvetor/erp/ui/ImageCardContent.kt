/*
 * Lays out one server-image card: the image fills the card and responds to a long press, and a
 * close button sits in the top-right corner. Both handlers are action objects from this package,
 * built inside remember so the same instance survives recomposition until one of its keys changes.
 * ImageUploadSectionIcon draws the close glyph on a translucent dark rounded backdrop.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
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
 * Expects imageItem to be a UrlImage; the image URL and both actions cast it.
 */
@Composable
internal fun ColumnScope.ImageCardContent(
    imageItem: ImageItem,
    index: Int,
    onApiImageClick: ((String) -> Unit)?,
    context: Context,
    tempImageFile: File,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onApiImageDelete: ((String) -> Unit)?,
    clickedImageIndex: MutableState<Int?>,
    hasCameraPermission: MutableState<Boolean>,
    cameraImageUri: MutableState<Uri?>
) {
    // A Box stacks its children, so later children draw over earlier ones.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        ClickableAsyncImage(
            imageUrl = (imageItem as ImageItem.UrlImage).url,
            contentDescription = "商品图片",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            onLongClick = remember(
                index,
                onApiImageClick,
                imageItem,
                context,
                tempImageFile,
                cameraLauncher,
                permissionLauncher
            ) {
                // clickedImageIndex, hasCameraPermission and cameraImageUri are not remember keys:
                // the cached action keeps the holder objects it was built with and reads and
                // writes their values through them.
                ApiImageLongPressAction(
                    index = index,
                    onApiImageClick = onApiImageClick,
                    imageItem = imageItem,
                    clickedImageIndex = clickedImageIndex,
                    permissionLauncher = permissionLauncher,
                    hasCameraPermission = hasCameraPermission,
                    context = context,
                    tempImageFile = tempImageFile,
                    cameraLauncher = cameraLauncher,
                    cameraImageUri = cameraImageUri
                )
            }
        )
        // Comes after the image in the Box, so it draws on top, pinned to the top-right corner
        // with a 32dp touch area.
        IconButton(
            onClick = remember(
                imageItem,
                index,
                onApiImageDelete
            ) {
                // Rebuilt only when the item, the index or the delete callback changes.
                ApiImageDeleteAction(
                    imageItem = imageItem,
                    index = index,
                    onApiImageDelete = onApiImageDelete
                )
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(32.dp),
            content = { ImageUploadSectionIcon() }
        )
    }
}

/** 删除按钮图标（服务器图片与本地图片共用） */
@Composable
internal fun ImageUploadSectionIcon() {
    // Padding applied after size and background leaves a 12dp glyph inside a 20dp black backdrop
    // at 60% opacity.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "删除图片",
        tint = Color.White,
        modifier = Modifier
            .size(20.dp)
            .background(
                color = Color.Black.copy(alpha = 0.6f),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(4.dp)
    )
}
