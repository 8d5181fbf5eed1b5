/*
 * Saves a book record for an inventory item and then reports the stored values back to the caller.
 * If a local image is waiting, it is uploaded first so its URL can go into the request. The
 * non-blank inputs are gathered into a partial update and sent through modifyIsbn. On success the
 * record is read back, merged with the local inputs, passed to onSaved, and the dialog is
 * dismissed. The shared Compose states carry the inputs, and isSaving is cleared whatever the
 * outcome.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.repository.ImageUploadRepository
import com.obvetor.erp.repository.IsbnRepository

/**
 * 保存商品档案：按需上传图片，提交 ISBN 资料，成功后回读最新记录并回调。
 */
suspend fun saveInventoryItemArchive(
    isbnFixed: String,
    context: Context,
    imageUploadRepository: ImageUploadRepository,
    isbnRepository: IsbnRepository,
    item: InventoryItem,
    onSaved: (
        title: String,
        author: String?,
        publisherName: String?,
        price: Double?,
        bsMinPrice: Double?,
        cover: String?,
        imagesLarge: String?
    ) -> Unit,
    onDismiss: () -> Unit,
    isSavingState: MutableState<Boolean>,
    uploadedImageUriState: MutableState<Uri?>,
    uploadedImageUrlState: MutableState<String?>,
    imagesLargeUrlState: MutableState<String?>,
    bookTitleState: MutableState<String>,
    authorState: MutableState<String>,
    publisherState: MutableState<String>,
    publicationDateState: MutableState<String>,
    priceState: MutableState<String>,
    jointVenturePriceState: MutableState<String>,
    manualPricingState: MutableState<String>,
    kfzStockState: MutableState<String>,
    kfzSoldRateState: MutableState<String>,
    kfzSellShopCountState: MutableState<String>,
    kfzSoldAvgPriceState: MutableState<String>,
    kfzSellAvgPriceState: MutableState<String>,
    kfzLastSoldDayState: MutableState<String>,
    lastSaleDayState: MutableState<String>
) {
    // These delegates read and write the caller's Compose state. The var fields (saving flag and
    // image fields) are written back so the UI sees the change, while the val fields are only
    // read.
    var isSaving by isSavingState
    var uploadedImageUri by uploadedImageUriState
    var uploadedImageUrl by uploadedImageUrlState
    var imagesLargeUrl by imagesLargeUrlState
    val bookTitle by bookTitleState
    val author by authorState
    val publisher by publisherState
    val publicationDate by publicationDateState
    val price by priceState
    val jointVenturePrice by jointVenturePriceState
    val manualPricing by manualPricingState
    val kfzStock by kfzStockState
    val kfzSoldRate by kfzSoldRateState
    val kfzSellShopCount by kfzSellShopCountState
    val kfzSoldAvgPrice by kfzSoldAvgPriceState
    val kfzSellAvgPrice by kfzSellAvgPriceState
    val kfzLastSoldDay by kfzLastSoldDayState
    val lastSaleDay by lastSaleDayState

    // isBlank also rejects whitespace-only codes. Returning here happens before isSaving is set,
    // so no request is made and the flag is left untouched.
    if (isbnFixed.isBlank()) {
        Toast.makeText(context, "商品编码为空", Toast.LENGTH_SHORT).show()
        return
    }
    // This is set before the try so the finally block clears it even if the upload or a repository
    // call throws. Exceptions still propagate to the caller.
    isSaving = true

    try {
        // The upload runs only when an image was picked but has no URL yet. Clearing the Uri
        // afterwards stops a later save from uploading it again. If the file is missing or the
        // upload returns null, the save continues and imagesLargeUrl keeps its earlier value.
        if (uploadedImageUri != null && uploadedImageUrl == null) {
            val file = uriToFile(context, uploadedImageUri!!)
            if (file != null && file.exists()) {
                val url = imageUploadRepository.uploadImage(file)
                if (url != null) {
                    imagesLargeUrl = url
                    uploadedImageUrl = url
                    uploadedImageUri = null
                }
            }
        }

        // Only non-blank inputs are added, so empty fields are simply left out of the request
        // rather than sent as blanks.
        val isbnData = mutableMapOf<String, Any>(
            "isbn" to isbnFixed.trim()
        )
        if (bookTitle.isNotBlank()) isbnData["title"] = bookTitle
        if (author.isNotBlank()) isbnData["author"] = author
        if (publisher.isNotBlank()) isbnData["publisher"] = publisher
        if (publicationDate.isNotBlank()) isbnData["pubdate"] = publicationDate
        // Numeric text is sent as a number, otherwise as the raw string. For example, "12.5"
        // becomes 12.5, while "12 yuan" is sent unchanged as text.
        if (price.isNotBlank()) isbnData["price"] = price.toDoubleOrNull() ?: price
        val imagesLargeUrlToSave = imagesLargeUrl?.takeIf { it.isNotBlank() }
        if (imagesLargeUrlToSave != null) {
            isbnData["imagesLarge"] = imagesLargeUrlToSave
            // 主图同步写入 cover
            isbnData["cover"] = imagesLargeUrlToSave
        }
        if (jointVenturePrice.isNotBlank()) {
            isbnData["bsMinPrice"] = jointVenturePrice.toDoubleOrNull() ?: jointVenturePrice
        }
        if (manualPricing.isNotBlank()) {
            isbnData["humanPrice"] = manualPricing.toDoubleOrNull() ?: manualPricing
        }
        if (kfzStock.isNotBlank()) {
            // Count fields use toIntOrNull, so "3.0" fails to parse and is sent as the string
            // "3.0".
            isbnData["kfzStock"] = kfzStock.toIntOrNull() ?: kfzStock
        }
        if (kfzSoldRate.isNotBlank()) {
            isbnData["kfzSoldRate"] = kfzSoldRate.toDoubleOrNull() ?: kfzSoldRate
        }
        if (kfzSellShopCount.isNotBlank()) {
            isbnData["kfzSellShopCount"] = kfzSellShopCount.toIntOrNull() ?: kfzSellShopCount
        }
        if (kfzSoldAvgPrice.isNotBlank()) {
            isbnData["kfzSoldAvgPrice"] = kfzSoldAvgPrice.toDoubleOrNull() ?: kfzSoldAvgPrice
        }
        if (kfzSellAvgPrice.isNotBlank()) {
            isbnData["kfzSellAvgPrice"] = kfzSellAvgPrice.toDoubleOrNull() ?: kfzSellAvgPrice
        }
        if (kfzLastSoldDay.isNotBlank()) {
            isbnData["kfzLastSoldDay"] = kfzLastSoldDay
        }
        if (lastSaleDay.isNotBlank()) {
            isbnData["lastSaleDay"] = lastSaleDay
        }

        // When this returns false, nothing else happens: no toast is shown, the dialog stays open,
        // and only isSaving is reset.
        val success = isbnRepository.modifyIsbn(isbnData)
        if (success) {
            // 保存成功后回读最新记录，缺失字段用本地输入补齐
            val latestForSave = isbnRepository.getByIsbnResult(isbnFixed.trim()).getOrNull()
            // Server values take precedence. The title falls back to bookTitle even when that is
            // blank, while the other text fields fall back only if non-blank.
            val effectiveTitle = latestForSave?.title ?: bookTitle
            val effectiveAuthor = latestForSave?.author ?: author.takeIf { it.isNotBlank() }
            val effectivePublisher = latestForSave?.publisher ?: publisher.takeIf { it.isNotBlank() }
            val effectivePrice = latestForSave?.price ?: price.toDoubleOrNull()
            val effectiveBsMinPrice = latestForSave?.bsMinPrice ?: jointVenturePrice.toDoubleOrNull()
            // The image priority is server imagesLarge, then server cover, then the local URL. For
            // example, a blank server imagesLarge with cover "c" yields "c" for both cover and
            // imagesLarge.
            val effectiveImg = (latestForSave?.imagesLarge?.takeIf { it.isNotBlank() }
                ?: latestForSave?.cover?.takeIf { it.isNotBlank() }
                ?: imagesLargeUrl?.takeIf { it.isNotBlank() })
            // Only when no image is found anywhere do cover and imagesLarge fall back to the
            // item's own, possibly different, values.
            val effectiveCover = effectiveImg ?: item.cover
            val effectiveImagesLarge = effectiveImg ?: item.imagesLarge
            onSaved(
                effectiveTitle,
                effectiveAuthor,
                effectivePublisher,
                effectivePrice,
                effectiveBsMinPrice,
                effectiveCover,
                effectiveImagesLarge
            )
            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
    } finally {
        isSaving = false
    }
}
