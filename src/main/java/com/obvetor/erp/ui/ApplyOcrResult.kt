/*
 * Writes OCR fields straight into Compose state holders and overwrites existing values. Null or
 * blank text fields are skipped, so the current entries stay.
 */
package com.obvetor.erp.ui

/**
 * 应用OCR识别结果到表单
 */
fun applyOcrResult(
    ocrResult: com.obvetor.erp.repository.IsbnRepository.OcrResult,
    bookTitleState: androidx.compose.runtime.MutableState<String>,
    authorState: androidx.compose.runtime.MutableState<String>,
    publisherState: androidx.compose.runtime.MutableState<String>,
    publicationDateState: androidx.compose.runtime.MutableState<String>,
    isbnState: androidx.compose.runtime.MutableState<String>,
    priceState: androidx.compose.runtime.MutableState<String>
) {
    // 更新表单字段（OCR识别结果优先，即使字段已有值也优先使用OCR结果）
    ocrResult.title?.takeIf { it.isNotBlank() }?.let { bookTitleState.value = it }
    ocrResult.author?.takeIf { it.isNotBlank() }?.let { authorState.value = it }
    ocrResult.publisher?.takeIf { it.isNotBlank() }?.let { publisherState.value = it }
    ocrResult.pubDate?.takeIf { it.isNotBlank() }?.let { publicationDateState.value = it }
    ocrResult.isbn?.takeIf { it.isNotBlank() }?.let { isbnState.value = it }
    // Price gets no blank check, so any non-null value replaces the field with its toString text.
    ocrResult.price?.let { priceState.value = it.toString() }
}
