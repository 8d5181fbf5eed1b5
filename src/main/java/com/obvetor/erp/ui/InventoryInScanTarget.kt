/*
 * Sealed set of three singleton states: Barcode, Location and Hidden.
 */
package com.obvetor.erp.ui

internal sealed class InventoryInScanTarget {
    data object Barcode : InventoryInScanTarget()
    data object Location : InventoryInScanTarget()
    data object Hidden : InventoryInScanTarget()
}
