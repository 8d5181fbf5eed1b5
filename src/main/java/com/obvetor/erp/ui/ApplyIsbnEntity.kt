/*
 * Copies an ISBN lookup result into form fields through setter callbacks, so the caller keeps its
 * own state. The loading flag is cleared first, and then each field is written from the entity. A
 * null entity only logs a warning and leaves the form as it was.
 */
package com.obvetor.erp.ui

/**
 * 应用ISBN查询结果到表单
 */
fun applyIsbnEntity(
    isbnEntity: com.obvetor.erp.model.IsbnEntity?,
    setIsLoadingIsbn: (Boolean) -> Unit,
    setBookTitle: (String) -> Unit,
    setAuthor: (String) -> Unit,
    setPublisher: (String) -> Unit,
    setPublicationDate: (String) -> Unit,
    setPrice: (String) -> Unit,
    setManualPricing: (String) -> Unit,
    setJointVenturePrice: (String) -> Unit,
    setMarketingTrend: (String) -> Unit,
    setKfzStock: (String) -> Unit,
    setKfzSoldRate: (String) -> Unit,
    setKfzSellShopCount: (String) -> Unit,
    setKfzSoldAvgPrice: (String) -> Unit,
    setKfzSellAvgPrice: (String) -> Unit,
    setKfzLastSoldDay: (String) -> Unit,
    setLastSaleDay: (String) -> Unit,
    setCoverImageUrl: (String?) -> Unit,
    setImagesLargeUrl: (String?) -> Unit,
    isbn: String
) {
    // This runs before the null check, so the loading flag is cleared whether or not a result was
    // found.
    setIsLoadingIsbn(false)
    if (isbnEntity != null) {
        android.util.Log.d("ProductArchive", "查询成功，书名: ${isbnEntity.title}")
        android.util.Log.d("ProductArchive", "原始出版日期值: ${isbnEntity.pubDate}, 类型: ${isbnEntity.pubDate?.javaClass?.simpleName}")
        setBookTitle(isbnEntity.title)
        // Text fields fall back to an empty string, so a missing author replaces any earlier value
        // instead of keeping it.
        setAuthor(isbnEntity.author ?: "")
        setPublisher(isbnEntity.publisher ?: "")
        setPublicationDate(isbnEntity.pubDate?.trim() ?: "")
        android.util.Log.d("ProductArchive", "赋值后的出版日期: '${isbnEntity.pubDate?.trim() ?: ""}'")
        // Price, stock and trend fields are set only when present, so a null price leaves the
        // previous price untouched.
        isbnEntity.price?.let { setPrice(it.toString()) }
        isbnEntity.humanPrice?.let { setManualPricing(it.toString()) }
        isbnEntity.bsMinPrice?.let { setJointVenturePrice(it.toString()) }
        isbnEntity.marketingTrend?.let { setMarketingTrend(it) }
        isbnEntity.kfzStock?.let { setKfzStock(it.toString()) }
        isbnEntity.kfzSoldRate?.let { setKfzSoldRate(it.toString()) }
        isbnEntity.kfzSellShopCount?.let { setKfzSellShopCount(it.toString()) }
        isbnEntity.kfzSoldAvgPrice?.let { setKfzSoldAvgPrice(it.toString()) }
        isbnEntity.kfzSellAvgPrice?.let { setKfzSellAvgPrice(it.toString()) }
        isbnEntity.kfzLastSoldDay?.let { setKfzLastSoldDay(it) }
        isbnEntity.lastSaleDay?.let { setLastSaleDay(it) }
        // Image URLs are passed on even when null, so an earlier cover is cleared.
        setCoverImageUrl(isbnEntity.cover)
        setImagesLargeUrl(isbnEntity.imagesLarge)
    } else {
        android.util.Log.w("ProductArchive", "未找到ISBN: ${isbn.trim()}")
    }
}
