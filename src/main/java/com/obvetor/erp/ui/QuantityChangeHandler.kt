/*
 * Function object bound to one inventory item; it forwards a new quantity to the view model keyed
 * by that item's ISBN and location.
 */
package com.obvetor.erp.ui

import com.obvetor.erp.viewmodel.InventoryInViewModel

class QuantityChangeHandler(
    private val viewModel: InventoryInViewModel,
    private val item: com.obvetor.erp.model.InventoryItem,
) : (Int) -> Unit {
    override fun invoke(newQuantity: Int) {
        viewModel.updateQuantity(item.isbn, newQuantity, item.location)
    }
}
