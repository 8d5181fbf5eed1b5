/*
 * Draws the search row of the stock query card: a text field bound to the shared search text, a
 * clear button that appears only while that text is non-empty, and a camera button that sets the
 * scanner target to Search. Every piece of state arrives from the caller as a MutableState holder,
 * so each write here updates the caller's state and any other reader, and this class keeps no
 * state of its own. Submitting the field hands the paging, result-list, position, loading and
 * total holders to performSearch.
 */
package com.obvetor.erp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import com.obvetor.erp.model.StockItem
import com.obvetor.erp.repository.StockQueryRepository
import kotlinx.coroutines.CoroutineScope

/** 库存查询卡片内容：搜索栏（输入、清除、扫码） */
internal class StockQueryCardContent(
    private val focusRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val searchText: MutableState<String>,
    private val pdaToSearchField: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val stockList: MutableState<List<StockItem>>,
    private val positionText: MutableState<String>,
    private val repository: StockQueryRepository,
    private val isLoading: MutableState<Boolean>,
    private val totalPages: MutableState<Int>,
    private val totalItems: MutableState<Int>,
    private val stockScannerTarget: MutableState<StockScannerTarget?>,
) {
@Composable
    operator fun invoke(cardScope: ColumnScope) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reading the value during composition subscribes this row, so each keystroke
                // recomposes the field with the new text.
                val searchValue = searchText.value
                // Has no remember keys, so the same lambda is kept for as long as the row stays in
                // composition; every edit is passed through stripPdaTypingControlChars before it
                // is stored.
                val onValueChange = remember {
                    { value: String -> searchText.value = stripPdaTypingControlChars(value) }
                }
                // Only a gain of focus sets the flag; losing focus leaves it unchanged.
                val onFocusChanged = remember {
                    { state: FocusState ->
                        if (state.isFocused) pdaToSearchField.value = true
                    }
                }
                // Keyed on coroutineScope and context, so a new scope or context rebuilds the
                // lambda; the other holders are fixed references whose values are read only when a
                // search runs.
                val onSearch = remember(coroutineScope, context) {
                    {
                        performSearch(
                            currentPage = currentPage,
                            stockList = stockList,
                            searchText = searchText,
                            positionText = positionText,
                            coroutineScope = coroutineScope,
                            repository = repository,
                            context = context,
                            isLoading = isLoading,
                            totalPages = totalPages,
                            totalItems = totalItems
                        )
                    }
                }
                // weight(1f) lets the field fill the width left over after the icon buttons.
                StockQueryCompactOutlineField(
                    value = searchValue,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    focusRequester = focusRequester,
                    onFocusChange = onFocusChanged,
                    onSearch = onSearch,
                    placeholder = "请输入商品条码",
                    null,
                )
                // The clear button exists only while there is text, so the row's layout changes
                // between the empty and non-empty states.
                if (searchText.value.isNotEmpty()) {
                    val clearSearch = remember { { searchText.value = "" } }
                    IconButton(onClick = clearSearch, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, "清除", modifier = Modifier.size(14.dp))
                    }
                }
                // The scan button is disabled while isLoading is true, so no new scan target can
                // be set until loading finishes.
                val scannerEnabled = !isLoading.value
                val setScanTarget = remember { { stockScannerTarget.value = StockScannerTarget.Search } }
                // The button's modifier is first passed through pdaScanExcludeFromFocus.
                IconButton(
                    onClick = setScanTarget,
                    enabled = scannerEnabled,
                    modifier = pdaScanExcludeFromFocus(Modifier)
                ) {
                    Icon(Icons.Default.CameraAlt, "扫码")
                }
            }
    }
}
