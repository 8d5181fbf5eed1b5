/*
 * Draws the inside of a submit button: a small white spinner while the loading state is true,
 * otherwise a white check icon.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SubmitButtonContent(isLoading: State<Boolean>) {
    // Reading the State's value here subscribes this composable, so flipping the flag recomposes
    // it and swaps spinner and icon.
    if (isLoading.value) {
        // At 24dp the spinner matches the default icon size, so the button keeps its size between
        // states.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "提交入库",
            tint = Color.White,
        )
    }
}
