package com.obvetor.erp.ui

/**
 * key 访问器：按 index 获取 items[index] 后用 key 函数取值
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
