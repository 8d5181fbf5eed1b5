package com.obvetor.erp.model

import java.util.Date

// Data class for our products with default values
data class Product(
    val id: String = "",
    val barcode: String = "",
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val quantity: Int = 0,
    val createdAt: Date = Date(),
    val updatedAt: Date = Date()
)
