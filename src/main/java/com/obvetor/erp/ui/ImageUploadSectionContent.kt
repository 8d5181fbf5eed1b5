/*
 * Lays out the product-image section: a bold title, a three-column grid with one cell per entry of
 * allImages and then an add cell while there is room, and a hint line built from maxImages. The
 * cell content comes from ImageUploadSectionItem and ImageUploadSectionAddItem, which receive the
 * launchers and shared MutableState holders passed in. This composable only arranges those cells
 * and decides when the add cell appears.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

/**
 * galleryLauncher and maxImages are used only for the add cell and hint, while localImages,
 * apiImages and onImagesChanged go only to the existing-image cells.
 */
@Composable
internal fun ColumnScope.ImageUploadSectionContent(
    allImages: List<ImageItem>,
    onApiImageClick: ((String) -> Unit)?,
    context: Context,
    tempImageFile: File,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onApiImageDelete: ((String) -> Unit)?,
    localImages: List<Uri>,
    apiImages: List<String>,
    onImagesChanged: (List<Uri>) -> Unit,
    maxImages: Int,
    clickedImageIndex: MutableState<Int?>,
    hasCameraPermission: MutableState<Boolean>,
    cameraImageUri: MutableState<Uri?>,
    uploadingUris: MutableState<Set<Uri>>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "商品图片",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color.Black,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        
        // 使用LazyVerticalGrid来处理图片网格
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.height(100.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each cell gets the whole list plus its index, so it can find its own entry. The grid
            // is held at 100dp high, so rows that don't fit are reached by scrolling inside the
            // grid.
            itemsIndexed(allImages) { index, image ->
                ImageUploadSectionItem(allImages, onApiImageClick, context, tempImageFile,
                    cameraLauncher, permissionLauncher, onApiImageDelete, clickedImageIndex,
                    hasCameraPermission, cameraImageUri, localImages, apiImages, onImagesChanged,
                    uploadingUris).invoke(this, index)
            }
            
            // 添加图片按钮
            if (allImages.size < maxImages) {
                // The add cell is appended only while allImages is below maxImages. With maxImages
                // 9, eight images show the add cell as the last cell, and nine images drop it.
                item {
                    // Unlike the image cells, it gets galleryLauncher but no image lists or change
                    // callback.
                    ImageUploadSectionAddItem(context, tempImageFile, cameraLauncher, galleryLauncher, permissionLauncher,
                        clickedImageIndex, hasCameraPermission, cameraImageUri)(this)
                }
            }
        }
        
        // 显示提示文字
        val hintText = if (maxImages == 1) {
            "只能添加1张图片，支持JPG、PNG格式。点击放大预览，长按可更换"
        } else {
            "最多可上传${maxImages}张图片，支持JPG、PNG格式。点击放大预览，长按可更换"
        }
        
        // A maxImages of exactly 1 selects the single-image wording. Any other value, including 0,
        // uses the "up to N images" form with the number filled in.
        Text(
            text = hintText,
            fontSize = 12.sp,
            color = Color.Gray,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
