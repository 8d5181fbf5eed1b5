/*
 * Renders the full-width "load more" button at the end of the stock list. A click calls loadData
 * for the page after currentPage, using the current search text and location. That call receives
 * the same MutableState holders the list and the search share, so the loaded results land in state
 * the rest of the screen already reads. No request is made until the button is clicked.
 */
package com.obvetor.erp.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obvetor.erp.model.StockItem
import com.obvetor.erp.repository.StockQueryRepository
import kotlinx.coroutines.CoroutineScope

/** 库存查询加载更多按钮内容。 */
internal class StockQueryLoadButtonContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val currentPage: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val positionText: MutableState<String>,
    private val repository: StockQueryRepository,
    private val isLoading: MutableState<Boolean>,
    private val stockList: MutableState<List<StockItem>>,
    private val totalPages: MutableState<Int>,
    private val totalItems: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The lambda is rebuilt only when scope or context changes, but the page and filters are
        // read at click time. For example, with currentPage at 2 the click requests page 3.
        // loadData receives both the state holders and the current search and location values.
        val onLoadMore = remember(scope, context) {
            {
                loadData(
                    scope,
                    searchText,
                    positionText,
                    repository,
                    context,
                    isLoading,
                    stockList,
                    currentPage,
                    totalPages,
                    totalItems,
                    currentPage.value + 1,
                    searchText.value,
                    positionText.value,
                )
            }
        }
        // The click handler is the only link from this button to loading. No loading or last-page
        // condition is checked here.
        Button(
            onClick = onLoadMore,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2196F3),
            ),
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = "加载更多",
                modifier = Modifier.padding(end = 8.dp),
            )
            Text("加载更多")
        }
    }
}
