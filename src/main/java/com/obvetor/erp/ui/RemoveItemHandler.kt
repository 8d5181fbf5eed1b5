/*
 * No-argument function object that asks the view model to remove the bound item by its ISBN and
 * location.
 */
package com.obvetor.erp.ui

import com.obvetor.erp.viewmodel.InventoryInViewModel

class RemoveItemHandler(
    private val viewModel: InventoryInViewModel,
    private val item: com.obvetor.erp.model.InventoryItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeItem(item.isbn, item.location)
    }
}
