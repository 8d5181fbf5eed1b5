/*
 * Turns the ISBN loading flag off and touches no other state.
 */
package com.obvetor.erp.ui

import androidx.compose.runtime.MutableState

internal fun clearLoadingIsbn(isLoadingIsbn: MutableState<Boolean>) {
    isLoadingIsbn.value = false
}
