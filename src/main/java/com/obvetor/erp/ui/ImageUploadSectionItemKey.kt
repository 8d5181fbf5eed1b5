/*
 * Adapts a key function that also takes the item into the index-only key form a lazy grid expects.
 */
package com.obvetor.erp.ui

// Helper classes for non-lambda implementations
private class ImageUploadSectionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * items[index] is read on every call, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
