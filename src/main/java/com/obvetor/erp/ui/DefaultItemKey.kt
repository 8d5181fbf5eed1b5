/*
 * Key function that ignores its argument and always returns null.
 */
package com.obvetor.erp.ui

/**
 * 默认 key：null
 */
private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
