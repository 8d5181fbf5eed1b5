/*
 * Function object bound to one inventory item; its seven-argument invoke passes the edited archive
 * fields to the view model, with the item's ISBN and location first.
 */
package com.obvetor.erp.ui

import com.obvetor.erp.viewmodel.InventoryInViewModel

class UpdateArchiveEditHandler(
    private val viewModel: InventoryInViewModel,
    private val item: com.obvetor.erp.model.InventoryItem,
) : (String, String?, String?, Double?, Double?, String?, String?) -> Unit {
    override fun invoke(
        title: String,
        author: String?,
        publisher: String?,
        price: Double?,
        bsMinPrice: Double?,
        cover: String?,
        imagesLarge: String?,
    ) {
        // All arguments are positional, so this order must match the view model's parameter list
        // exactly.
        viewModel.updateInventoryItemAfterArchiveEdit(
            item.isbn,
            item.location,
            title,
            author,
            publisher,
            price,
            bsMinPrice,
            cover,
            imagesLarge,
        )
    }
}
