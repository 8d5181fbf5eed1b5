/*
 * Clears the loading flag and ISBN text, then moves focus back to the input.
 */
package com.obvetor.erp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

suspend fun resetRecycleAssessInput(
    focusRequester: FocusRequester,
    isLoading: MutableState<Boolean>,
    isbn: MutableState<String>
) {
    isLoading.value = false
    isbn.value = ""
    // Focus is requested last, so it lands on the already-emptied field.
    focusRequester.requestFocus()
}
