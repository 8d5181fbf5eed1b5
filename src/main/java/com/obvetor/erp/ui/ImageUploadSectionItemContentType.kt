/*
 * Used as a Function1 from grid index to content type; returning null for every item puts all
 * cells in one type.
 */
package com.obvetor.erp.ui

class ImageUploadSectionItemContentType(private val items: List<ImageItem>) : kotlin.jvm.functions.Function1<Int, Any?> {
    // Content type of a grid item: none is set, the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here instead of returning null.
        items[index]
        return null
    }
}
