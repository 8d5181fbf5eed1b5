/*
 * Draws the location-input row of the stock query card: a text field, a clear button that appears
 * only when text is present, and a scan button. Every value it reads or writes lives in
 * MutableState holders passed to the constructor, so the field, the search, the clear action and
 * the scanner all act on the same state as the rest of the screen. Typing stores the cleaned text
 * in positionText. Triggering the field's search action hands all of these holders to
 * performSearch. Pressing the scan button only records StockScannerTarget.Position in
 * stockScannerTarget, for whatever code observes that state.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.obvetor.erp.model.StockItem
import com.obvetor.erp.repository.StockQueryRepository
import kotlinx.coroutines.CoroutineScope

/** 库存查询卡片列内容。 */
internal class StockQueryCardColumnContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val positionText: MutableState<String>,
    private val pdaToSearchField: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val stockList: MutableState<List<StockItem>>,
    private val searchText: MutableState<String>,
    private val repository: StockQueryRepository,
    private val isLoading: MutableState<Boolean>,
    private val totalPages: MutableState<Int>,
    private val totalItems: MutableState<Int>,
    private val stockScannerTarget: MutableState<StockScannerTarget>,
) {
    /**
     * Recomposes whenever a state read here changes, namely positionText or isLoading. That is how
     * the clear button appears or disappears and how the scan button is enabled or disabled.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The arguments are passed by position: the current text, the change handler, the
            // weight modifier, a null argument, the focus handler, the search action, the
            // placeholder and the label.
            StockQueryCompactOutlineField(
                positionText.value,
                remember<(String) -> Unit> {
                    {
                        // The raw input is passed through stripPdaTypingControlChars before it is
                        // stored, so positionText holds that function's result rather than the
                        // keystrokes exactly as received.
                        positionText.value = stripPdaTypingControlChars(it)
                    }
                },
                Modifier.weight(1f),
                null,
                remember<(FocusState) -> Unit> {
                    { focusState ->
                        if (focusState.isFocused) {
                            // Only gaining focus clears pdaToSearchField; losing focus leaves the
                            // flag as it was.
                            pdaToSearchField.value = false
                        }
                    }
                },
                remember(scope, context) {
                    {
                        // The remembered lambda is rebuilt only when scope or context changes. It
                        // passes the state holders themselves rather than their values, so
                        // performSearch sees the page, text and list as they are at the moment of
                        // the search.
                        performSearch(
                            currentPage,
                            stockList,
                            searchText,
                            positionText,
                            scope,
                            repository,
                            context,
                            isLoading,
                            totalPages,
                            totalItems,
                        )
                    }
                },
                "请输入库位",
                "库位",
            )
            // After a click sets positionText to empty, the next recomposition fails this check
            // and the button removes itself.
            if (positionText.value.isNotEmpty()) {
                IconButton(
                    onClick = remember<() -> Unit> { { positionText.value = "" } },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "清除库位",
                        modifier = Modifier.size(16.dp),
                        tint = StockQueryTealPrimary,
                    )
                }
            }
            // Scanning is blocked while isLoading is true. A click only changes stockScannerTarget
            // and starts no scan directly.
            IconButton(
                onClick = remember<() -> Unit> { { stockScannerTarget.value = StockScannerTarget.Position } },
                enabled = !isLoading.value,
                modifier = pdaScanExcludeFromFocus(Modifier),
            ) {
                QueryToolbarLineIcon(
                    Icons.Default.QrCodeScanner,
                    contentDescription = "扫描库位二维码",
                    modifier = Modifier.size(16.dp),
                    tint = StockQueryToolbarIconInk,
                )
            }
        }
    }
}

/** 库存查询的主色（青绿） */
private val StockQueryTealPrimary = Color(0xFF009688)

/** 工具栏图标的颜色 */
private val StockQueryToolbarIconInk = Color(0xFF424242)

/** 工具栏上的线形图标 */
@Composable
private fun QueryToolbarLineIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color,
) {
    // A plain pass-through to Icon that keeps the toolbar icons' call sites uniform.
    Icon(imageVector, contentDescription = contentDescription, modifier = modifier, tint = tint)
}
