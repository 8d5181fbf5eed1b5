package com.obvetor.erp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.obvetor.erp.util.HardwareScanManager
import kotlinx.coroutines.flow.collectLatest

/**
 * Listens for barcodes from the hardware scanner and passes each scanned
 * code to the latest [onPdaScan].
 */
@Composable
fun HardwareScanListener(
    onPdaScan: (String) -> Unit
) {
    // Holds the newest callback, so the collection below never restarts when the caller passes a
    // new lambda.
    val latestOnPdaScan by rememberUpdatedState(onPdaScan)

    LaunchedEffect(Unit) {
        HardwareScanManager.events.collectLatest { code ->
            latestOnPdaScan(code)
        }
    }
}
