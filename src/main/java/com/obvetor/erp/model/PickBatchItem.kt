/*
 * Summarizes one pick batch: its creation time and item counts by pick and print state, each
 * defaulting to zero.
 */
package com.obvetor.erp.model

data class PickBatchItem(
    val pickBatch: String?,
    val createPickBatchTime: String?,
    val pickCount: Int = 0,
    val waitPickCount: Int = 0,
    val pickSuccessCount: Int = 0,
    val waitPrintCount: Int = 0,
    val sendToPrintCount: Int = 0,
    val printedCount: Int = 0
)
