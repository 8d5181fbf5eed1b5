/*
 * Sealed set of three singleton states, Barcode, Location and Hidden, for exhaustive when checks.
 */
package com.obvetor.erp.ui

internal sealed class ManualOutScanTarget {
    data object Barcode : ManualOutScanTarget()
    data object Location : ManualOutScanTarget()
    data object Hidden : ManualOutScanTarget()
}
