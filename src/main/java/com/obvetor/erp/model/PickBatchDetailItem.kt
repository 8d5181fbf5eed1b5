/*
 * Holds one line of a pick batch: its shelf position, goods identifiers, order and waybill
 * numbers, and pick status with display text and color; every field is nullable.
 */
package com.obvetor.erp.model

data class PickBatchDetailItem(
    val id: Int?,
    val position: String?,
    val goodsSn: String?,
    val barcode: String?,
    val stock: Int? = null,
    val pickStatus: String?,
    val pickStatusDesc: String? = null,
    val pickStatusColor: String? = null,
    val pickBatch: String? = null,
    val goodsName: String? = null,
    val author: String? = null,
    val imagesLarge: String? = null,
    val postNo: String? = null,
    val commodityWaybillNo: String? = null,
    val act1688SkuCode: String? = null,
    val sku: String? = null,
    val skuAttribute: String? = null,
    val orderNum: Int? = null,
    val pickStatusNote: String? = null
) {
    /**
     * Only the exact string PICK_STATUS_PICK_SUCCESS counts as picked, so a null or any other
     * status gives false.
     */
    val isPicked: Boolean get() = pickStatus == "PICK_STATUS_PICK_SUCCESS"
}
