/*
 * Saves a product's edited fields from a Compose form to the server. It first uploads a locally
 * picked image if that image has no URL yet, and writes the returned URL back into the shared
 * state holders. It then builds a map holding only the non-blank fields, turning numeric text into
 * numbers where it parses, and passes the map to modifyIsbn. isUploadingImages stays true for the
 * whole call, and failures are reported with a Toast.
 */
package com.obvetor.erp.ui

// 保存商品信息
// ==================== 业务逻辑函数（保留在 UI 层）====================
suspend fun saveProductArchive(
    context: android.content.Context,
    imageUploadRepository: com.obvetor.erp.repository.ImageUploadRepository,
    isbnRepository: com.obvetor.erp.repository.IsbnRepository,
    // 状态变量参数
    isUploadingImages: androidx.compose.runtime.MutableState<Boolean>,
    uploadedImageUri: androidx.compose.runtime.MutableState<android.net.Uri?>,
    uploadedImageUrl: androidx.compose.runtime.MutableState<String?>,
    imagesLargeUrl: androidx.compose.runtime.MutableState<String?>,
    isbn: androidx.compose.runtime.MutableState<String>,
    bookTitle: androidx.compose.runtime.MutableState<String>,
    author: androidx.compose.runtime.MutableState<String>,
    publisher: androidx.compose.runtime.MutableState<String>,
    publicationDate: androidx.compose.runtime.MutableState<String>,
    price: androidx.compose.runtime.MutableState<String>,
    jointVenturePrice: androidx.compose.runtime.MutableState<String>,
    manualPricing: androidx.compose.runtime.MutableState<String>,
    kfzStock: androidx.compose.runtime.MutableState<String>,
    kfzSoldRate: androidx.compose.runtime.MutableState<String>,
    kfzSellShopCount: androidx.compose.runtime.MutableState<String>,
    kfzSoldAvgPrice: androidx.compose.runtime.MutableState<String>,
    kfzSellAvgPrice: androidx.compose.runtime.MutableState<String>,
    kfzLastSoldDay: androidx.compose.runtime.MutableState<String>,
    lastSaleDay: androidx.compose.runtime.MutableState<String>
) {
    // Set before any work so the busy flag covers both the upload and the save; the finally block
    // clears it on every exit, including exceptions.
    isUploadingImages.value = true
    
    try {
        // 1. 检测是否有本地图片但未上传成功
        if (uploadedImageUri.value != null && uploadedImageUrl.value == null) {
            // A Uri with no URL means the image was picked but not yet uploaded. Storing the URL
            // in uploadedImageUrl lets a later save skip the upload.
            android.util.Log.d("ProductArchive", "检测到未上传的本地图片，开始上传")
            try {
                // The !! relies on the null check above. If uriToFile returns null or the file is
                // missing, no upload happens and the save goes on without changing the image.
                val file = uriToFile(context, uploadedImageUri.value!!)
                if (file != null && file.exists()) {
                    val url = imageUploadRepository.uploadImage(file)
                    if (url != null) {
                        android.util.Log.d("ProductArchive", "上传成功，返回URL: $url")
                        imagesLargeUrl.value = url
                        uploadedImageUrl.value = url
                    } else {
                        android.util.Log.e("ProductArchive", "上传失败，返回URL为null")
                    }
                }
            } catch (e: Exception) {
                // Upload errors are caught here so a failed image upload does not stop the other
                // fields from being saved.
                android.util.Log.e("ProductArchive", "上传异常: ${e.message}", e)
            }
        }
        
        // 2. 收集修改后的数据，只将有值的字段添加到data map中
        val data = mutableMapOf<String, Any>()

        // Blank fields are left out of the map instead of being sent as empty strings. Only the
        // ISBN is trimmed; the other text is sent as typed.
        if (isbn.value.isNotBlank()) {
            data["isbn"] = isbn.value.trim()
        }
        if (bookTitle.value.isNotBlank()) {
            data["title"] = bookTitle.value
        }
        if (author.value.isNotBlank()) {
            data["author"] = author.value
        }
        if (publisher.value.isNotBlank()) {
            data["publisher"] = publisher.value
        }
        if (publicationDate.value.isNotBlank()) {
            data["pubdate"] = publicationDate.value
        }
        // 转换数字字段为 Number 类型
        if (price.value.isNotBlank()) {
            // Text that parses as a Double is sent as a number, and anything else is sent as the
            // raw string. For example, "12.5" becomes 12.5, but "12,5" stays the string "12,5".
            data["price"] = price.value.toDoubleOrNull() ?: price.value
        }

        // 读取最新的 imagesLarge（确保使用最新上传的URL）
        val latestImagesLarge = imagesLargeUrl.value
        // The == true check treats a null URL the same as a blank one.
        if (latestImagesLarge?.isNotBlank() == true) {
            data["imagesLarge"] = latestImagesLarge
        }

        if (jointVenturePrice.value.isNotBlank()) {
            data["bsMinPrice"] = jointVenturePrice.value.toDoubleOrNull() ?: jointVenturePrice.value
        }
        if (manualPricing.value.isNotBlank()) {
            data["humanPrice"] = manualPricing.value.toDoubleOrNull() ?: manualPricing.value
        }

        // 转换整数字段为 Number 类型
        if (kfzStock.value.isNotBlank()) {
            // Integer fields use toIntOrNull, so "3" becomes 3 but "3.0" is sent as the string
            // "3.0".
            data["kfzStock"] = kfzStock.value.toIntOrNull() ?: kfzStock.value
        }
        if (kfzSoldRate.value.isNotBlank()) {
            data["kfzSoldRate"] = kfzSoldRate.value.toDoubleOrNull() ?: kfzSoldRate.value
        }
        if (kfzSellShopCount.value.isNotBlank()) {
            data["kfzSellShopCount"] = kfzSellShopCount.value.toIntOrNull() ?: kfzSellShopCount.value
        }
        if (kfzSoldAvgPrice.value.isNotBlank()) {
            data["kfzSoldAvgPrice"] = kfzSoldAvgPrice.value.toDoubleOrNull() ?: kfzSoldAvgPrice.value
        }
        if (kfzSellAvgPrice.value.isNotBlank()) {
            data["kfzSellAvgPrice"] = kfzSellAvgPrice.value.toDoubleOrNull() ?: kfzSellAvgPrice.value
        }
        if (kfzLastSoldDay.value.isNotBlank()) {
            data["kfzLastSoldDay"] = kfzLastSoldDay.value
        }
        if (lastSaleDay.value.isNotBlank()) {
            data["lastSaleDay"] = lastSaleDay.value
        }

        // 处理图片字段更新（使用最新的 imagesLarge）
        val finalImagesLargeUrl = imagesLargeUrl.value
        if (finalImagesLargeUrl?.isNotBlank() == true) {
            // The same URL is written to both imagesLarge and cover.
            data["imagesLarge"] = finalImagesLargeUrl
            data["cover"] = finalImagesLargeUrl
        }

        android.util.Log.d("ProductArchive", "调用modifyIsbn接口，数据: $data")
        val success = isbnRepository.modifyIsbn(data)
        // A failed save is logged and shown; the form keeps its values for another attempt.
        if (success) {
            android.util.Log.d("ProductArchive", "保存成功")
        } else {
            android.util.Log.e("ProductArchive", "保存失败")
            android.widget.Toast.makeText(context, "保存失败", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Errors from building the map or from modifyIsbn end up here. If the exception has no
        // message, the Kotlin string template shows the text "null" in the Toast.
        android.util.Log.e("ProductArchive", "保存异常: ${e.message}", e)
        e.printStackTrace()
        android.widget.Toast.makeText(context, "保存失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        isUploadingImages.value = false
    }
}
