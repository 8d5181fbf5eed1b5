/*
 * Defines the two stock movement directions that inventory records use.
 */
package com.obvetor.erp.model

/**
 * 操作类型枚举
 */
enum class InventoryType {
    /**
     * InventoryRecord defaults to IN when no type is given.
     */
    IN, OUT
}
