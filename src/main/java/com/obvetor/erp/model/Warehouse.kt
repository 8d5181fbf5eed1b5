/*
 * Describes a warehouse by its id and name.
 */
package com.obvetor.erp.model

/**
 * code and address are optional and default to null.
 */
data class Warehouse(
    val id: Int,
    val name: String,
    val code: String? = null,
    val address: String? = null
)
