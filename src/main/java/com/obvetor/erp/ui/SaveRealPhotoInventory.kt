/*
 * Saves one photographed book to inventory: while a busy flag is held true, it uploads a picked
 * local image if that image has no URL yet, builds a request map from the non-blank form fields,
 * and sends it to the ISBN repository. On a reported success it clears the form and restores
 * default stock and condition; on a false result it leaves the form untouched. All input and
 * output goes through the caller's Compose MutableState objects, so the UI sees each change. Being
 * a suspend function, it must run inside a coroutine.
 */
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
    isUploadingImagesState: MutableState<Boolean>,
    uploadedImageUriState: MutableState<Uri?>,
    uploadedImageUrlState: MutableState<String?>,
    imagesLargeUrlState: MutableState<String?>,
    isbnState: MutableState<String>,
    bookTitleState: MutableState<String>,
    authorState: MutableState<String>,
    publisherState: MutableState<String>,
    publicationDateState: MutableState<String>,
    priceState: MutableState<String>,
    manualPricingState: MutableState<String>,
    conditionState: MutableState<String>,
    locationCodeState: MutableState<String>,
    stockQuantityState: MutableState<String>,
    scrapedSalesState: MutableState<String>,
    scrapedAvgPriceState: MutableState<String>,
    scrapedInventoryState: MutableState<String>,
    jointVenturePriceState: MutableState<String>,
    marketingTrendState: MutableState<String>,
    kfzMinPriceState: MutableState<String>,
    kfzStockState: MutableState<String>,
    kfzSoldRateState: MutableState<String>,
    kfzSellShopCountState: MutableState<String>,
    kfzSoldAvgPriceState: MutableState<String>,
    kfzSellAvgPriceState: MutableState<String>,
    kfzLastSoldDayState: MutableState<String>,
    lastSaleDayState: MutableState<String>,
    coverImageUrlState: MutableState<String?>
) {
    // The flag is raised before any work and lowered in finally, so it returns to false after
    // success, a false result or an exception.
    isUploadingImagesState.value = true
    try {
        // 上传图片（如果有图片且还没上传）
        if (uploadedImageUriState.value != null && uploadedImageUrlState.value == null) {
            // Upload errors are only logged, and the save continues without an image instead of
            // aborting.
            try {
                val file = uriToFile(context, uploadedImageUriState.value!!)
                if (file != null && file.exists()) {
                    val imageUrl = imageUploadRepository.uploadImage(file)
                    // A null URL from the repository leaves both URL states unchanged.
                    imageUrl?.let {
                        imagesLargeUrlState.value = it
                        uploadedImageUrlState.value = it
                    }
                }
            } catch (e: Exception) {
                Log.e("RealPhotoInventory", "上传异常: ${e.message}", e)
            }
        }

        // Blank fields are left out of the map entirely rather than sent as empty strings.
        val isbnDataMap = mutableMapOf<String, Any?>()
        if (isbnState.value.isNotBlank()) isbnDataMap["isbn"] = isbnState.value.trim()
        if (bookTitleState.value.isNotBlank()) isbnDataMap["title"] = bookTitleState.value
        if (authorState.value.isNotBlank()) isbnDataMap["author"] = authorState.value
        if (publisherState.value.isNotBlank()) isbnDataMap["publisher"] = publisherState.value
        if (publicationDateState.value.isNotBlank()) isbnDataMap["pubdate"] = publicationDateState.value
        // Values that parse are sent as numbers, otherwise as the raw text: "12.5" becomes 12.5,
        // while "12元" stays a string.
        if (priceState.value.isNotBlank()) isbnDataMap["price"] = priceState.value.toDoubleOrNull() ?: priceState.value
        if (manualPricingState.value.isNotBlank()) isbnDataMap["humanPrice"] = manualPricingState.value.toDoubleOrNull() ?: manualPricingState.value
        if (conditionState.value.isNotBlank()) isbnDataMap["condition"] = conditionState.value
        if (locationCodeState.value.isNotBlank()) isbnDataMap["stockLocation"] = locationCodeState.value
        // Stock uses toIntOrNull, so "3" becomes 3 but "3.0" is sent as the string "3.0".
        if (stockQuantityState.value.isNotBlank()) isbnDataMap["stock"] = stockQuantityState.value.toIntOrNull() ?: stockQuantityState.value
        // The warehouse id is added only when the token manager returns a non-null value.
        TokenManager.getWarehouseId()?.let { isbnDataMap["warehouseId"] = it }

        // The same URL fills both image keys, whether it came from this call's upload or was
        // already set earlier.
        imagesLargeUrlState.value?.takeIf { it.isNotBlank() }?.let {
            isbnDataMap["imagesLarge"] = it
            isbnDataMap["cover"] = it
        }

        Log.d("RealPhotoInventory", "调用realImageStock接口，数据: $isbnDataMap")
        val success = isbnRepository.realImageStock(isbnDataMap)
        // A false result shows no message and keeps every field, so the user can retry.
        if (success) {
            Log.d("RealPhotoInventory", "保存成功")
            // The scraped and kfz fields are cleared too, although none of them is sent, so the
            // next book starts clean; the location code is not cleared and carries over.
            isbnState.value = ""
            bookTitleState.value = ""
            priceState.value = ""
            authorState.value = ""
            publisherState.value = ""
            publicationDateState.value = ""
            scrapedSalesState.value = ""
            scrapedAvgPriceState.value = ""
            scrapedInventoryState.value = ""
            jointVenturePriceState.value = ""
            manualPricingState.value = ""
            marketingTrendState.value = ""
            kfzMinPriceState.value = ""
            kfzStockState.value = ""
            kfzSoldRateState.value = ""
            kfzSellShopCountState.value = ""
            kfzSoldAvgPriceState.value = ""
            kfzSellAvgPriceState.value = ""
            kfzLastSoldDayState.value = ""
            lastSaleDayState.value = ""
            uploadedImageUriState.value = null
            uploadedImageUrlState.value = null
            imagesLargeUrlState.value = null
            coverImageUrlState.value = null
            // These reset to fixed defaults instead of blank, ready for the next entry.
            stockQuantityState.value = "1"
            conditionState.value = "85品"
        }
    } catch (e: Exception) {
        // Errors from building the map or from the repository call end here; the user sees the
        // message in a short toast.
        Log.e("RealPhotoInventory", "保存异常: ${e.message}", e)
        e.printStackTrace()
        Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        isUploadingImagesState.value = false
    }
}
