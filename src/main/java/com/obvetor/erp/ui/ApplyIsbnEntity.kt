package com.obvetor.erp.ui

/**
 * 应用ISBN查询结果到表单
 */
fun applyIsbnEntity(
    isbnEntity: com.obvetor.erp.model.IsbnEntity?,
    isLoadingIsbnState: androidx.compose.runtime.MutableState<Boolean>,
    bookTitleState: androidx.compose.runtime.MutableState<String>,
    authorState: androidx.compose.runtime.MutableState<String>,
    publisherState: androidx.compose.runtime.MutableState<String>,
    publicationDateState: androidx.compose.runtime.MutableState<String>,
    priceState: androidx.compose.runtime.MutableState<String>,
    manualPricingState: androidx.compose.runtime.MutableState<String>,
    jointVenturePriceState: androidx.compose.runtime.MutableState<String>,
    marketingTrendState: androidx.compose.runtime.MutableState<String>,
    kfzStockState: androidx.compose.runtime.MutableState<String>,
    kfzSoldRateState: androidx.compose.runtime.MutableState<String>,
    kfzSellShopCountState: androidx.compose.runtime.MutableState<String>,
    kfzSoldAvgPriceState: androidx.compose.runtime.MutableState<String>,
    kfzSellAvgPriceState: androidx.compose.runtime.MutableState<String>,
    kfzLastSoldDayState: androidx.compose.runtime.MutableState<String>,
    lastSaleDayState: androidx.compose.runtime.MutableState<String>,
    coverImageUrlState: androidx.compose.runtime.MutableState<String>,
    imagesLargeUrlState: androidx.compose.runtime.MutableState<String>,
    isbnState: androidx.compose.runtime.MutableState<String>
) {
    // Cleared before the null check, so the loading indicator stops whether or not a book was
    // found.
    isLoadingIsbnState.value = false
    if (isbnEntity != null) {
        android.util.Log.d("ProductArchive", "查询成功，书名: ${isbnEntity.title}")
        android.util.Log.d("ProductArchive", "原始出版日期值: ${isbnEntity.pubDate}, 类型: ${isbnEntity.pubDate?.javaClass?.simpleName}")
        // Title, author, publisher and date are always overwritten; a null author, publisher or
        // date becomes an empty string and erases any earlier value.
        bookTitleState.value = isbnEntity.title
        authorState.value = isbnEntity.author ?: ""
        publisherState.value = isbnEntity.publisher ?: ""
        // Surrounding whitespace is trimmed from the date before it reaches the form.
        publicationDateState.value = isbnEntity.pubDate?.trim() ?: ""
        android.util.Log.d("ProductArchive", "赋值后的出版日期: '${publicationDateState.value}'")
        // Each optional price or market field is written only when present, so a null keeps
        // whatever the field held before, possibly from an earlier lookup.
        isbnEntity.price?.let { priceState.value = it.toString() }
        isbnEntity.humanPrice?.let { manualPricingState.value = it.toString() }
        isbnEntity.bsMinPrice?.let { jointVenturePriceState.value = it.toString() }
        isbnEntity.marketingTrend?.let { marketingTrendState.value = it }
        isbnEntity.kfzStock?.let { kfzStockState.value = it.toString() }
        isbnEntity.kfzSoldRate?.let { kfzSoldRateState.value = it.toString() }
        isbnEntity.kfzSellShopCount?.let { kfzSellShopCountState.value = it.toString() }
        isbnEntity.kfzSoldAvgPrice?.let { kfzSoldAvgPriceState.value = it.toString() }
        isbnEntity.kfzSellAvgPrice?.let { kfzSellAvgPriceState.value = it.toString() }
        isbnEntity.kfzLastSoldDay?.let { kfzLastSoldDayState.value = it }
        isbnEntity.lastSaleDay?.let { lastSaleDayState.value = it }
        // Image URLs are replaced unconditionally, unlike the optional fields above.
        coverImageUrlState.value = isbnEntity.cover
        imagesLargeUrlState.value = isbnEntity.imagesLarge
    } else {
        // Nothing in the form changes when no book is found; only a warning is logged.
        android.util.Log.w("ProductArchive", "未找到ISBN: ${isbnState.value.trim()}")
    }
}
