/*
 * Lists orders under one non-null shipping number, with an optional trade status description.
 */
package com.obvetor.erp.model

data class ShippingOrderResponse(
    val orders: List<OrderItem>,
    val shippingNo: String,
    val tradeStatusDesc: String?
)
