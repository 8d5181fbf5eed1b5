package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obvetor.erp.repository.ImageUploadRepository
import com.obvetor.erp.repository.IsbnRepository
import com.obvetor.erp.util.TokenManager

/**
 * 保存实拍库存
 */
suspend fun saveRealPhotoInventory(
    context: Context,
    imageUploadRepository: ImageUploadRepository,
    isbnRepository: IsbnRepository,
    isUploadingImagesDelegate: MutableState<Boolean>,
    uploadedImageUriDelegate: MutableState<Uri?>,
    uploadedImageUrlDelegate: MutableState<String?>,
    imagesLargeUrlDelegate: MutableState<String?>,
    isbnDelegate: MutableState<String>,
    bookTitleDelegate: MutableState<String>,
    authorDelegate: MutableState<String>,
    publisherDelegate: MutableState<String>,
    publicationDateDelegate: MutableState<String>,
    priceDelegate: MutableState<String>,
    manualPricingDelegate: MutableState<String>,
    conditionDelegate: MutableState<String>,
    locationCodeDelegate: MutableState<String>,
    stockQuantityDelegate: MutableState<String>,
    scrapedSalesDelegate: MutableState<String>,
    scrapedAvgPriceDelegate: MutableState<String>,
    scrapedInventoryDelegate: MutableState<String>,
    jointVenturePriceDelegate: MutableState<String>,
    marketingTrendDelegate: MutableState<String>,
    kfzMinPriceDelegate: MutableState<String>,
    kfzStockDelegate: MutableState<String>,
    kfzSoldRateDelegate: MutableState<String>,
    kfzSellShopCountDelegate: MutableState<String>,
    kfzSoldAvgPriceDelegate: MutableState<String>,
    kfzSellAvgPriceDelegate: MutableState<String>,
    kfzLastSoldDayDelegate: MutableState<String>,
    lastSaleDayDelegate: MutableState<String>,
    coverImageUrlDelegate: MutableState<String?>
) {
    isUploadingImagesDelegate.value = true
    try {
        // 上传图片（如果有图片且还没上传）
        if (uploadedImageUriDelegate.value != null && uploadedImageUrlDelegate.value == null) {
            // An upload failure is only logged, so the record is still saved, just without an
            // image.
            try {
                val file = uriToFile(context, uploadedImageUriDelegate.value!!)
                if (file != null && file.exists()) {
                    val imageUrl = imageUploadRepository.uploadImage(file)
                    // A null URL leaves uploadedImageUrl unset, so the next save retries the
                    // upload.
                    imageUrl?.let {
                        imagesLargeUrlDelegate.value = it
                        uploadedImageUrlDelegate.value = it
                    }
                }
            } catch (e: Exception) {
                Log.e("RealPhotoInventory", "上传异常: ${e.message}", e)
            }
        }

        val isbnDataMap = mutableMapOf<String, Any?>()
        // Blank fields are left out of the map rather than sent as empty strings. Only the ISBN is
        // trimmed.
        if (isbnDelegate.value.isNotBlank()) isbnDataMap["isbn"] = isbnDelegate.value.trim()
        if (bookTitleDelegate.value.isNotBlank()) isbnDataMap["title"] = bookTitleDelegate.value
        if (authorDelegate.value.isNotBlank()) isbnDataMap["author"] = authorDelegate.value
        if (publisherDelegate.value.isNotBlank()) isbnDataMap["publisher"] = publisherDelegate.value
        if (publicationDateDelegate.value.isNotBlank()) isbnDataMap["pubdate"] = publicationDateDelegate.value
        // Numeric text is sent as a number, otherwise as the raw text: "29.8" becomes 29.8, while
        // "abc" stays "abc".
        if (priceDelegate.value.isNotBlank()) isbnDataMap["price"] = priceDelegate.value.toDoubleOrNull() ?: priceDelegate.value
        if (manualPricingDelegate.value.isNotBlank()) isbnDataMap["humanPrice"] = manualPricingDelegate.value.toDoubleOrNull() ?: manualPricingDelegate.value
        if (conditionDelegate.value.isNotBlank()) isbnDataMap["condition"] = conditionDelegate.value
        if (locationCodeDelegate.value.isNotBlank()) isbnDataMap["stockLocation"] = locationCodeDelegate.value
        // "3" is sent as the integer 3. Text that is not an integer is sent unchanged.
        if (stockQuantityDelegate.value.isNotBlank()) isbnDataMap["stock"] = stockQuantityDelegate.value.toIntOrNull() ?: stockQuantityDelegate.value
        TokenManager.getWarehouseId()?.let { isbnDataMap["warehouseId"] = it }

        // The same image URL fills both imagesLarge and cover. It may come from this upload or
        // from a value already held.
        imagesLargeUrlDelegate.value?.takeIf { it.isNotBlank() }?.let {
            isbnDataMap["imagesLarge"] = it
            isbnDataMap["cover"] = it
        }

        Log.d("RealPhotoInventory", "调用realImageStock接口，数据: $isbnDataMap")
        val success = isbnRepository.realImageStock(isbnDataMap)
        // On a false result or an exception, every input is kept so the user can retry.
        if (success) {
            Log.d("RealPhotoInventory", "保存成功")
            isbnDelegate.value = ""
            bookTitleDelegate.value = ""
            priceDelegate.value = ""
            authorDelegate.value = ""
            publisherDelegate.value = ""
            publicationDateDelegate.value = ""
            scrapedSalesDelegate.value = ""
            scrapedAvgPriceDelegate.value = ""
            scrapedInventoryDelegate.value = ""
            jointVenturePriceDelegate.value = ""
            manualPricingDelegate.value = ""
            marketingTrendDelegate.value = ""
            kfzMinPriceDelegate.value = ""
            kfzStockDelegate.value = ""
            kfzSoldRateDelegate.value = ""
            kfzSellShopCountDelegate.value = ""
            kfzSoldAvgPriceDelegate.value = ""
            kfzSellAvgPriceDelegate.value = ""
            kfzLastSoldDayDelegate.value = ""
            lastSaleDayDelegate.value = ""
            uploadedImageUriDelegate.value = null
            uploadedImageUrlDelegate.value = null
            imagesLargeUrlDelegate.value = null
            coverImageUrlDelegate.value = null
            // The location code is not cleared, so consecutive entries keep the same location.
            // Quantity and condition go back to their defaults.
            stockQuantityDelegate.value = "1"
            conditionDelegate.value = "85品"
        }
    } catch (e: Exception) {
        Log.e("RealPhotoInventory", "保存异常: ${e.message}", e)
        e.printStackTrace()
        Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on every path, so the uploading flag is never left set after an exception.
        isUploadingImagesDelegate.value = false
    }
}
