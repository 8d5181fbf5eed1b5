package com.obvetor.erp.ui

import androidx.compose.runtime.MutableState
import com.obvetor.erp.repository.IsbnRepository

internal fun applyOcrResult(
    ocrResult: IsbnRepository.OcrResult,
    bookTitle: MutableState<String>,
    author: MutableState<String>,
    publisher: MutableState<String>,
    publicationDate: MutableState<String>,
    isbn: MutableState<String>,
    price: MutableState<String>,
) {
    // Blank or null OCR text is skipped, so a failed read never erases text already entered.
    ocrResult.title?.takeIf { it.isNotBlank() }?.let { bookTitle.value = it }
    ocrResult.author?.takeIf { it.isNotBlank() }?.let { author.value = it }
    ocrResult.publisher?.takeIf { it.isNotBlank() }?.let { publisher.value = it }
    ocrResult.pubDate?.takeIf { it.isNotBlank() }?.let { publicationDate.value = it }
    ocrResult.isbn?.takeIf { it.isNotBlank() }?.let { isbn.value = it }
    // Price has no blank check, so any non-null value overwrites it.
    ocrResult.price?.let { price.value = it.toString() }
}
