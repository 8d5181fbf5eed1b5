package com.obvetor.erp.model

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
    val recycle: Boolean? = null
)
