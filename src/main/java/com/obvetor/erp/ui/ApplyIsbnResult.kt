/*
 * Copies an ISBN lookup result into the Compose state holders of a book form, first clearing the
 * loading flag so loading ends whether or not a record came back. Title, author, publisher and
 * date are always overwritten, nullable figures only when present, and both image URLs always. A
 * null record changes no field and only logs a warning with the trimmed ISBN.
 */
package com.obvetor.erp.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.obvetor.erp.model.IsbnEntity

internal fun applyIsbnResult(
    isbnEntity: IsbnEntity?,
    isLoadingIsbn: MutableState<Boolean>,
    bookTitle: MutableState<String>,
    author: MutableState<String>,
    publisher: MutableState<String>,
    publicationDate: MutableState<String>,
    price: MutableState<String>,
    manualPricing: MutableState<String>,
    jointVenturePrice: MutableState<String>,
    scrapedSales: MutableState<String>,
    scrapedAvgPrice: MutableState<String>,
    scrapedInventory: MutableState<String>,
    kfzMinPrice: MutableState<String>,
    kfzStock: MutableState<String>,
    marketingTrend: MutableState<String>,
    kfzSoldRate: MutableState<String>,
    kfzSellShopCount: MutableState<String>,
    kfzSoldAvgPrice: MutableState<String>,
    kfzSellAvgPrice: MutableState<String>,
    kfzLastSoldDay: MutableState<String>,
    lastSaleDay: MutableState<String>,
    coverImageUrl: MutableState<String?>,
    imagesLargeUrl: MutableState<String?>,
    isbn: MutableState<String>,
) {
    // Cleared before the null check so a miss also ends the loading state.
    isLoadingIsbn.value = false
    if (isbnEntity != null) {
        Log.d(
            "RealPhotoInventory",
            "查询成功，书名: ${isbnEntity.title}",
        )

        bookTitle.value = isbnEntity.title
        // Null author or publisher becomes an empty string, wiping any earlier value instead of
        // keeping it.
        author.value = isbnEntity.author ?: ""
        publisher.value = isbnEntity.publisher ?: ""

        // Surrounding whitespace is trimmed, e.g. " 2010-05 " becomes "2010-05".
        publicationDate.value = isbnEntity.pubDate?.trim() ?: ""

        // Each figure is stringified and written only when non-null, so a missing one keeps the
        // field's earlier value.
        isbnEntity.price?.let { price.value = it.toString() }
        isbnEntity.humanPrice?.let { manualPricing.value = it.toString() }
        isbnEntity.bsMinPrice?.let { jointVenturePrice.value = it.toString() }
        isbnEntity.bs3mSale?.let { scrapedSales.value = it.toString() }
        isbnEntity.bs3mSalePrice?.let { scrapedAvgPrice.value = it.toString() }
        isbnEntity.bsStock?.let { scrapedInventory.value = it.toString() }

        isbnEntity.kfzMinPrice?.let { kfzMinPrice.value = it.toString() }
        isbnEntity.kfzStock?.let { kfzStock.value = it.toString() }

        isbnEntity.marketingTrend?.let { marketingTrend.value = it }
        isbnEntity.kfzSoldRate?.let { kfzSoldRate.value = it.toString() }
        isbnEntity.kfzSellShopCount?.let { kfzSellShopCount.value = it.toString() }
        isbnEntity.kfzSoldAvgPrice?.let { kfzSoldAvgPrice.value = it.toString() }
        isbnEntity.kfzSellAvgPrice?.let { kfzSellAvgPrice.value = it.toString() }
        isbnEntity.kfzLastSoldDay?.let { kfzLastSoldDay.value = it }
        isbnEntity.lastSaleDay?.let { lastSaleDay.value = it }

        // Unlike the figures, image URLs are assigned even when null, clearing a previous image.
        coverImageUrl.value = isbnEntity.cover
        imagesLargeUrl.value = isbnEntity.imagesLarge
    } else {
        Log.w(
            "RealPhotoInventory",
            "未找到ISBN: ${isbn.value.trim()}",
        )
    }
}
