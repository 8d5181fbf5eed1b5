package com.obvetor.erp.model

import androidx.compose.ui.graphics.Color

/**
 * The four assessed fields default to null, so a result can exist before any assessment.
 */
data class AssessResult(
    val isbn: String,
    val title: String,
    val author: String?,
    val publisher: String?,
    val price: Double?, // Wholesale Price
    val cover: String?,
    val imagesLarge: String?,
    val pubDate: String?,

    // Fields to store assessed values
    val humanPrice: Double? = null,
    val marketingTrend: String? = null,
    val color: String? = null,
    val recycle: Boolean? = null,
    val priceDifference: String? = null,
    val items: List<AssessItem> = emptyList(),
    val selectedItem: String? = null
)

/** One verdict tier of an assessment (e.g. 回收 / 待定 / 不要) with its background colour. */
data class AssessItem(
    val text: String,
    val color: Color
)
