package com.obvetor.erp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obvetor.erp.R

/**
 * Each input writes straight back into its MutableState, so the caller holding these states sees
 * every edit.
 */
class RealPhotoInventoryScreenCardContent(
    private val locationCode: MutableState<String>,
    private val showLocationScanner: MutableState<Boolean>,
    private val pdaTargetIsIsbn: MutableState<Boolean>,
    private val stockQuantity: MutableState<String>,
    private val manualPricing: MutableState<String>,
    private val condition: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp, 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Gaining focus here sets pdaTargetIsIsbn to false. Losing focus leaves it unchanged.
            // The scan button only sets showLocationScanner to true and never resets it here.
            LocationCodeInputRow(
                label = "库位号",
                value = locationCode.value,
                onValueChange = { locationCode.value = it },
                onScanClick = { showLocationScanner.value = true },
                onFocusChanged = { focused -> if (focused) pdaTargetIsIsbn.value = false }
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Stock and manual pricing each take weight 1f, so they split the width left after the
            // 8dp gap equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                StockQuantityInputRow(
                    label = "库存",
                    value = stockQuantity.value,
                    onValueChange = { stockQuantity.value = it },
                    modifier = Modifier.weight(1f)
                )
                ManualPricingInputRow(
                    label = stringResource(R.string.manual_pricing),
                    value = manualPricing.value,
                    onValueChange = { manualPricing.value = it },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            ConditionSelectRow(
                label = "品相",
                value = condition.value,
                onValueChange = { condition.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
