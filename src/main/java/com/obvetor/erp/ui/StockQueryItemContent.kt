/*
 * Renders one row of the stock list from the shared stockList state and writes quantity edits back
 * into that same state. An edit builds a new list with one item replaced, and the recomposition
 * that follows shows the new quantity.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obvetor.erp.model.StockItem

/** 库存查询列表项内容。 */
internal class StockQueryItemContent(
    private val stockList: MutableState<List<StockItem>>,
) {
    /**
     * index must lie within stockList.value, otherwise the list read throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = stockList.value[index]
        // Keyed on index only, and stockList is read when the lambda runs, so an edit always
        // applies to the current list.
        val onQuantityChange = remember(index) {
            { newQuantity: Int ->
                updateStockQuantity(index, stockList, newQuantity)
            }
        }
        StockItemCard(
            item = item,
            onCurQuantityChange = onQuantityChange,
        )
    }

    private fun updateStockQuantity(
        index: Int,
        stockList: MutableState<List<StockItem>>,
        newQuantity: Int,
    ) {
        // A new list is assigned instead of changing the old one, so the state sees a different
        // value and notifies its readers. Copying the item with a new curQuantity leaves the other
        // items unchanged.
        val newList = stockList.value.toMutableList()
        newList[index] = newList[index].copy(curQuantity = newQuantity)
        stockList.value = newList
    }
}
