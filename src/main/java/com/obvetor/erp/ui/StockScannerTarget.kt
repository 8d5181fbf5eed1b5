package com.obvetor.erp.ui

/**
 * Which stock-query field the camera scanner fills; Hidden while it is closed.
 */
sealed class StockScannerTarget {
    data object Hidden : StockScannerTarget()
    data object Search : StockScannerTarget()
    data object Position : StockScannerTarget()
}
