/*
 * Renders a stock lookup screen in Compose. Two compact fields, goods code and position, drive
 * paged queries through StockQueryRepository, and each result row lets the user edit a target
 * quantity. All screen state lives in MutableState holders created in StockQueryScreen and passed
 * by reference into the top-level helpers loadData, performSearch and submitStock, which change
 * them from coroutines launched on the screen's scope. performSearch resets to page one and
 * delegates to loadData, while the load-more button calls loadData with the next page so rows are
 * appended. Rows whose curQuantity differs from stock make a submit button appear, and submitStock
 * sends those rows through StockRepository and then reruns the page-one search.
 */
package com.obvetor.erp.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.model.StockItem
import com.obvetor.erp.repository.StockQueryRepository
import com.obvetor.erp.repository.StockRepository
import com.obvetor.erp.util.TokenManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared text style for the compact fields. The field copies it with a black colour at its use
 * site, so this value itself is never altered.
 */
private val StockQueryFieldTextStyle = TextStyle(
    fontSize = 14.sp,
    lineHeight = 16.sp,
)

/**
 * 货品编号 / 位置：灰框小高度输入框。
 * 未聚焦时灰色边框，聚焦时绿色；键盘 Search 动作 = 查询。
 */
@Composable
internal fun StockQueryCompactOutlineField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onFocusChange: (FocusState) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    leadingLabel: String? = null,
) {
    // Local focus flag, kept apart from the caller's onFocusChange so the border and label colours
    // react even when the caller ignores focus events. It starts false until the first focus
    // callback arrives.
    var frameFocused by remember { mutableStateOf(false) }
    // Green 0xFF4CAF50 while focused and gray otherwise. The same pair of colours drives the label
    // tint on the next line.
    val borderColor = if (frameFocused) Color(0xFF4CAF50) else Color.Gray
    val labelTint = if (frameFocused) Color(0xFF4CAF50) else Color.Gray
    // Single-line BasicTextField whose whole frame is drawn in decorationBox. The IME Search key
    // calls onSearch, so pressing it runs the same query as the screen's search button.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        modifier = pdaSafeScanFieldPreview(
            modifier
                .then(
                    if (focusRequester != null) {
                        // The requester is attached only when one is supplied. The screen passes
                        // one for the goods-code field so that field can take focus on entry, and
                        // none for the position field.
                        Modifier.focusRequester(focusRequester)
                    } else {
                        // An empty Modifier leaves the chain unchanged when no requester is given.
                        Modifier
                    },
                )
                .onFocusChanged { focusState ->
                    frameFocused = focusState.isFocused
                    // Forwarded after the local flag is updated. The screen uses it to choose
                    // which field a hardware scan fills.
                    onFocusChange(focusState)
                },
        ),
        textStyle = StockQueryFieldTextStyle.copy(color = Color.Black),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = { onSearch() },
        ),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Optional caption such as 货号 or 位置, drawn before the text and tinted with the
                // focus colour.
                leadingLabel?.let {
                    Text(
                        text = it,
                        color = labelTint,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
                // weight(1f) gives the text area whatever width the label leaves. The placeholder
                // and the real text share this box, so both start at the top-left corner and
                // overlap.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder shows only while the value is empty and disappears with the
                    // first typed character. It is composed before innerTextField, so it is drawn
                    // underneath the editable text.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = Color.Gray.copy(alpha = 0.55f),
                            fontSize = 14.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    // Compose requires innerTextField to be called exactly once inside
                    // decorationBox; otherwise the editable text and cursor do not appear.
                    innerTextField()
                }
            }
        },
    )
}

/**
 * Screen entry point. It owns every piece of query state as remembered MutableState, which
 * survives recomposition but not leaving the composition. While the camera scanner target is set,
 * the function returns early and composes only the scanner. onNavigateBack is wired only to the
 * top bar's back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockQueryScreen(
    onNavigateBack: () -> Unit
) {
    // Text of the goods-code field and of the position field. Both are passed as filters to every
    // query, whichever field triggered it.
    val searchText = remember { mutableStateOf("") }
    val positionText = remember { mutableStateOf("") }
    val stockList = remember { mutableStateOf<List<StockItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Separate from isLoading: isSubmitting guards only the submit button and its spinner, while
    // isLoading covers page fetches.
    val isSubmitting = remember { mutableStateOf(false) }
    // Paging counters, rewritten from each accepted response. currentPage starts at 1 and
    // totalPages at 0, so the load-more button stays hidden until a response reports more than one
    // page.
    val currentPage = remember { mutableStateOf(1) }
    val totalPages = remember { mutableStateOf(0) }
    val totalItems = remember { mutableStateOf(0) }
    
    val context = LocalContext.current
    // Scope tied to this composition. Coroutines launched on it by loadData and submitStock are
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Remembered so a single instance serves the whole screen: StockQueryRepository handles reads
    // and StockRepository handles the submit.
    val repository = remember { StockQueryRepository() }
    val stockRepository = remember { StockRepository() }
    
    // 搜索输入框的 FocusRequester
    val focusRequester = remember { FocusRequester() }

    // 条码扫描相机覆盖层
    val stockScannerTarget = remember { mutableStateOf<StockScannerTarget>(StockScannerTarget.Hidden) }

    // PDA 扫描落到哪个输入框：true=搜索栏（默认），false=位置框。
    val pdaToSearchField = remember { mutableStateOf(true) }

    // Keyed on Unit, so it runs once each time the screen enters composition and fetches page one
    // with the fields as they are. loadData only launches a coroutine on coroutineScope and
    // returns at once, so the delay and focus request below do not wait for the fetch.
    LaunchedEffect(Unit) {
        loadData(
            coroutineScope = coroutineScope,
            searchText = searchText,
            positionText = positionText,
            repository = repository,
            context = context,
            isLoading = isLoading,
            stockList = stockList,
            currentPage = currentPage,
            totalPages = totalPages,
            totalItems = totalItems
        )
        // 延迟 100ms 后再聚焦搜索框
        kotlinx.coroutines.delay(100)
        // The requester must already be attached to the goods-code field, which happens during the
        // first composition; requesting focus before that can throw. A successful request also
        // sets pdaToSearchField to true through the field's focus callback.
        focusRequester.requestFocus()
    }

    // PDA 扫描：填入当前 [pdaToSearchField] 指向的输入框后立即查询。
    HardwareScanListener { barcode ->
        if (stockScannerTarget.value !is StockScannerTarget.Hidden) return@HardwareScanListener
        // The check above drops scans that arrive while the camera overlay is open. Carriage
        // returns and line feeds are removed before trimming, so "6901234\r\n" becomes "6901234",
        // and codes that end up blank are ignored.
        val clean = barcode.replace("\r", "").replace("\n", "").trim()
        if (clean.isBlank()) return@HardwareScanListener
        // Routes the code by pdaToSearchField, which the two fields' focus callbacks keep current.
        // Only the chosen field is overwritten; the other keeps its text and is still sent with
        // the query.
        if (pdaToSearchField.value) searchText.value = clean else positionText.value = clean
        // performSearch empties the list and restarts from page one with both fields' current
        // values.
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

    // While a camera target is set, only the scanner is composed and the function returns. The
    // Scaffold, the fields and the focus requester's field are then absent from the composition.
    if (stockScannerTarget.value !is StockScannerTarget.Hidden) {
        // Captured before onScan runs, so the result is routed by the target that opened the
        // scanner even though onScan resets the state to Hidden first.
        val scanTarget = stockScannerTarget.value
        BarcodeScannerScreen(
            onScan = { barcode ->
                stockScannerTarget.value = StockScannerTarget.Hidden
                when (scanTarget) {
                    is StockScannerTarget.Search -> {
                        // The camera result is trimmed, written into the goods-code field, and
                        // followed by a fresh page-one search.
                        searchText.value = barcode.trim()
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
                    is StockScannerTarget.Position -> {
                        // Same flow for the position field. The goods-code text is left as it is
                        // and sent along with the query.
                        positionText.value = barcode.trim()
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
                    else -> {}
                }
            },
            onCancel = {
                stockScannerTarget.value = StockScannerTarget.Hidden
            }
        )
        // Nothing after this point is composed while the overlay is up. The state read above makes
        // the next change to stockScannerTarget recompose back into the normal screen.
        return
    }

    // A row counts as modified when curQuantity differs from stock, checked only across the rows
    // loaded so far. Example: rows (stock 5, cur 5) and (stock 3, cur 2) give true, so the submit
    // button appears.
    val hasModifiedItems = stockList.value.isNotEmpty() && stockList.value.any { item ->
        item.curQuantity != item.stock
    }

    // Hosts the submit button at the start edge, the centred title bar, and the body column padded
    // by the scaffold's insets.
    Scaffold(
        modifier = pdaSafeScreenRoot(Modifier.fillMaxSize()),
        floatingActionButton = {
            if (hasModifiedItems) {
                // Present only while hasModifiedItems is true. Because every row's curQuantity is
                // reloaded from the server after a successful submit, the button disappears once
                // that reload lands.
                FloatingActionButton(
                    onClick = {
                        if (!isSubmitting.value) {
                            // Repeated taps do nothing while isSubmitting is true.
                            submitStock(
                                coroutineScope = coroutineScope,
                                context = context,
                                stockRepository = stockRepository,
                                stockList = stockList,
                                isSubmitting = isSubmitting,
                                currentPage = currentPage,
                                searchText = searchText,
                                positionText = positionText,
                                repository = repository,
                                isLoading = isLoading,
                                totalPages = totalPages,
                                totalItems = totalItems,
                            )
                        }
                    },
                ) {
                    // The spinner replaces the 提交 label for as long as isSubmitting stays true.
                    if (isSubmitting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    } else {
                        Text("提交")
                    }
                }
            }
        },
        floatingActionButtonPosition = androidx.compose.material3.FabPosition.Start,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("库存查询") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.White,
                    titleContentColor = Color.Black,
                    navigationIconContentColor = Color.Black,
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 把「搜索框」「位置卡片」分成两块紧凑卡片，各自只占一行
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    // Goods-code row. Its field and its search button both start a fresh page-one
                    // search, and the scan button opens the camera for this field.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This field carries the screen's focusRequester, and gaining focus points
                        // hardware scans back to the goods-code text.
                        StockQueryCompactOutlineField(
                            value = searchText.value,
                            onValueChange = { searchText.value = it },
                            modifier = Modifier.weight(1f),
                            focusRequester = focusRequester,
                            onFocusChange = { focusState ->
                                if (focusState.isFocused) pdaToSearchField.value = true
                            },
                            onSearch = {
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
                            },
                            placeholder = "请输入商品条码",
                            leadingLabel = "货号",
                        )
                        // Sets the camera target for the goods-code field. The next composition
                        // then returns early into the scanner.
                        TextButton(onClick = { stockScannerTarget.value = StockScannerTarget.Search }) {
                            Text("扫码", fontSize = 14.sp)
                        }
                        // Manual search resets to page one using both fields' current text.
                        TextButton(
                            onClick = {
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
                        ) {
                            Text("搜索", fontSize = 14.sp)
                        }
                    }
                }
                // The position row mirrors the goods-code row but has no focus requester. Focusing
                // its field sends hardware scans to the position text.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StockQueryCompactOutlineField(
                            value = positionText.value,
                            onValueChange = { positionText.value = it },
                            modifier = Modifier.weight(1f),
                            onFocusChange = { focusState ->
                                if (focusState.isFocused) pdaToSearchField.value = false
                            },
                            onSearch = {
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
                            },
                            placeholder = "请输入位置",
                            leadingLabel = "位置",
                        )
                        // Opens the camera overlay targeted at the position field.
                        TextButton(onClick = { stockScannerTarget.value = StockScannerTarget.Position }) {
                            Text("扫码", fontSize = 14.sp)
                        }
                        TextButton(
                            onClick = {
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
                        ) {
                            Text("搜索", fontSize = 14.sp)
                        }
                    }
                }
            }

            // Sums stock, not curQuantity, over the loaded rows only, so the figure grows as pages
            // are appended. Example: pages whose stock totals are 40 and 12 show 52.
            if (stockList.value.isNotEmpty()) {
                Text(
                    text = "总库存: ${stockList.value.sumOf { it.stock }}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }

            // 显示加载状态（初始加载且列表为空时显示全屏加载）
            if (isLoading.value && stockList.value.isEmpty()) {
                // Full-screen spinner shown only while the list is empty. performSearch empties
                // the list first, so each new search shows this spinner instead of the old rows.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (stockList.value.isEmpty() && !isLoading.value) {
                // Empty state shown once loading has ended with no rows, including after a failed
                // load.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("暂无数据", color = Color.Gray, fontSize = 14.sp)
                }
            } else {
                // 数据列表
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by index, so state remembered inside a card follows its
                    // position in the list rather than its goodsSn.
                    items(stockList.value.size) { index ->
                        val item = stockList.value[index]
                        // An edit is written back by replacing the row at this index in a new
                        // list. Assigning that list notifies observers and recomputes
                        // hasModifiedItems.
                        StockItemCard(
                            item = item,
                            onCurQuantityChange = { newQuantity ->
                                // Use index to ensure accurate item reference
                                val currentList = stockList.value
                                if (index < currentList.size) {
                                    // The bounds check skips the edit if the list has shrunk since
                                    // the card was composed, for example when a new search emptied
                                    // it. copy changes curQuantity only and keeps every other
                                    // field.
                                    val currentItem = currentList[index]
                                    val updatedItem = currentItem.copy(curQuantity = newQuantity)
                                    // A fresh list is needed: changing the current list in place
                                    // and assigning the same reference back would not notify the
                                    // MutableState, so nothing would recompose.
                                    val updatedList = currentList.toMutableList()
                                    updatedList[index] = updatedItem
                                    stockList.value = updatedList
                                }
                            }
                        )
                    }
                
                    // 加载更多
                    if (currentPage.value < totalPages.value && !isLoading.value) {
                        // The load-more row appears only when the last accepted response reported
                        // more pages than currentPage and no fetch is running.
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth(),
                                contentAlignment = Alignment.Center
                            ) {
                                // Requests page currentPage+1 with the fields' present text, and
                                // loadData appends those rows. Example: at page 2 of 5 it fetches
                                // page 3.
                                TextButton(
                                    onClick = {
                                        loadData(
                                            coroutineScope = coroutineScope,
                                            searchText = searchText,
                                            positionText = positionText,
                                            repository = repository,
                                            context = context,
                                            isLoading = isLoading,
                                            stockList = stockList,
                                            currentPage = currentPage,
                                            totalPages = totalPages,
                                            totalItems = totalItems,
                                            page = currentPage.value + 1
                                        )
                                    }
                                ) {
                                    Text("加载更多", fontSize = 14.sp)
                                }
                            }
                        }
                    }
                    
                    // 列表非空且正在加载时，在底部显示加载指示器
                    if (isLoading.value && stockList.value.isNotEmpty()) {
                        // Small spinner at the bottom while a further page is being appended to a
                        // non-empty list.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp))
                            }
                        }
                    }
                }
            }
        }
    }
    
}

/**
 * Launches one fetch of up to 10 rows for the given page and filters, then returns at once. search
 * and position default to the fields' text when the call is made, so the check after the fetch can
 * tell whether the fields changed meanwhile. Page 1 replaces the list and later pages append to
 * it. isLoading stays true for the whole coroutine and is cleared in finally.
 */
internal fun loadData(
    coroutineScope: CoroutineScope,
    searchText: MutableState<String>,
    positionText: MutableState<String>,
    repository: StockQueryRepository,
    context: android.content.Context,
    isLoading: MutableState<Boolean>,
    stockList: MutableState<List<StockItem>>,
    currentPage: MutableState<Int>,
    totalPages: MutableState<Int>,
    totalItems: MutableState<Int>,
    page: Int = 1,
    search: String = searchText.value,
    position: String = positionText.value
) {
    coroutineScope.launch {
        // Set inside the coroutine, so it turns true when the coroutine first runs, not at the
        // moment of the call.
        isLoading.value = true
        try {
            // Errors reach the user along two paths: a failed Result goes to onFailure and a
            // thrown exception goes to the catch block. Both show the same 加载失败 toast text with
            // the error message.
            val result = repository.getStockList(
                curPage = page,
                pageSize = 10,
                search = search,
                position = position
            )
            
            // currentPage is set from the response, not from the requested page, so "load more"
            // continues from what the server reports. A later page whose filters are no longer the
            // screen's (a new search started meanwhile) is dropped.
            result.onSuccess { response ->
                if (page == 1) {
                    // Replacing the list on page 1 also discards any rows added by earlier
                    // load-more calls.
                    stockList.value = response.records
                } else if (search != searchText.value || position != positionText.value) {
                    return@onSuccess
                } else {
                    // Rows are appended in response order, with no removal of duplicates.
                    stockList.value = stockList.value + response.records
                }
                currentPage.value = response.current
                // pages and total overwrite the previous counts on every accepted response. A
                // dropped stale page leaves them as they were.
                totalPages.value = response.pages
                totalItems.value = response.total
            }.onFailure { error ->
                Toast.makeText(
                    context,
                    "加载失败: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            // Catches exceptions thrown by the repository call itself. The toast uses the same
            // text as a failed Result.
            Toast.makeText(
                context,
                "加载失败: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        } finally {
            // Runs on success, failure, exception and cancellation alike, so the load-more button
            // and the empty state can reappear.
            isLoading.value = false
        }
    }
}

/**
 * Starts a new query. It resets the page to 1 and empties the list synchronously, before
 * loadData's coroutine runs, so the UI switches to the full-screen spinner at once. The fields'
 * values are read here and passed explicitly as the filters.
 */
internal fun performSearch(
    currentPage: MutableState<Int>,
    stockList: MutableState<List<StockItem>>,
    searchText: MutableState<String>,
    positionText: MutableState<String>,
    coroutineScope: CoroutineScope,
    repository: StockQueryRepository,
    context: android.content.Context,
    isLoading: MutableState<Boolean>,
    totalPages: MutableState<Int>,
    totalItems: MutableState<Int>
) {
    currentPage.value = 1
    stockList.value = emptyList()
    loadData(
        coroutineScope = coroutineScope,
        searchText = searchText,
        positionText = positionText,
        repository = repository,
        context = context,
        isLoading = isLoading,
        stockList = stockList,
        currentPage = currentPage,
        totalPages = totalPages,
        totalItems = totalItems,
        page = 1,
        search = searchText.value,
        position = positionText.value
    )
}

/**
 * Submits every loaded row whose curQuantity differs from stock through submitOutWarehouse for the
 * default warehouse, then reloads page one if that call returns true. It runs in its own coroutine
 * on the screen scope. isSubmitting is raised only after the warehouse and modified-row checks
 * pass, so those early returns leave it false.
 */
private fun submitStock(
    coroutineScope: CoroutineScope,
    context: android.content.Context,
    stockRepository: StockRepository,
    stockList: MutableState<List<StockItem>>,
    isSubmitting: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    searchText: MutableState<String>,
    positionText: MutableState<String>,
    repository: StockQueryRepository,
    isLoading: MutableState<Boolean>,
    totalPages: MutableState<Int>,
    totalItems: MutableState<Int>,
) {
    coroutineScope.launch {
        // A null warehouse id stops the submit with a toast before anything is built or sent.
        val warehouseId = TokenManager.getWarehouseId()
        if (warehouseId == null) {
            Toast.makeText(context, "请先在设置中选择默认仓库", Toast.LENGTH_SHORT).show()
            return@launch
        }
        
        // The list is read once here. Edits made after this point, while the request is in flight,
        // are not part of this submission.
        val modifiedItems = stockList.value.filter { item ->
            item.curQuantity != item.stock
        }
        
        // The button is hidden when no rows are modified, but the list is read again inside the
        // coroutine, so this guard covers a list that changed after the tap.
        if (modifiedItems.isEmpty()) {
            Toast.makeText(context, "没有需要提交的修改", Toast.LENGTH_SHORT).show()
            return@launch
        }
        
        // Raised only after both checks above have passed, so the spinner appears only when a
        // request is actually sent.
        isSubmitting.value = true
        try {
            // One InventoryItem per changed row, keyed by goodsSn. The other text fields are sent
            // empty. Each item gets its own timestamp taken while mapping.
            val inventoryItems = modifiedItems.map { item ->
                InventoryItem(
                    isbn = item.goodsSn,
                    title = "",
                    author = null,
                    publisher = null,
                    price = null,
                    cover = null,
                    imagesLarge = null,
                    quantity = item.stock,
                    location = item.position,
                    timestamp = System.currentTimeMillis()
                )
            }
            
            // Maps "goodsSn@position" to (stock, curQuantity), so rows of one goodsSn at several
            // positions keep their own counts.
            val originalCurQuantities = modifiedItems.associate { item: StockItem ->
                "${item.goodsSn}@${item.position}" to Pair(item.stock, item.curQuantity)
            }
            
            // quantity carries the original stock and the edited count travels in the map.
            // Example: goodsSn A at position P1 with stock 5 edited to 3 sends quantity 5 and the
            // entry "A@P1" -> (5, 3). If two rows share a goodsSn and position, associate keeps
            // the later row's pair.
            val success = stockRepository.submitOutWarehouse(inventoryItems, warehouseId, originalCurQuantities)
            
            // If the call returns false, the list and edits stay as they are. If it returns true,
            // performSearch reloads page one, and the server's rows replace every locally edited
            // curQuantity.
            if (success) {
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
        } catch (e: Exception) {
            // Exceptions from building the request or from the submit call end up here.
            // isSubmitting is still reset below.
            Toast.makeText(context, "提交失败: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // Reset in finally, so the button leaves its spinner after a true result, a false
            // result or an exception.
            isSubmitting.value = false
        }
    }
}

/**
 * Card for one stock row, with minus and plus buttons and a numeric field that edit the row's
 * target quantity. It keeps only the field's text locally. Each accepted change goes out through
 * onCurQuantityChange, the caller writes it into the list, and the new item then resets the text
 * through the remember key.
 */
@Composable
fun StockItemCard(
    item: StockItem,
    onCurQuantityChange: (Int) -> Unit
) {
    // Re-create the text state when curQuantity changes
    val curQuantityText = remember(item.curQuantity) { mutableStateOf(item.curQuantity.toString()) }
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            // 商品条码
            Text(
                text = "商品条码: ${item.goodsSn}",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth()
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 库存和改后库存输入框
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // stock is the quantity as loaded and is never edited on this card; only
                // curQuantity changes.
                Text(
                    text = "库存: ${item.stock}",
                    color = Color(0xFF2196F3),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                
                Text(
                    text = "改后库存:",
                    fontSize = 14.sp,
                    modifier = Modifier.padding(end = 4.dp)
                )
                
                // 减号按钮
                IconButton(
                    modifier = Modifier.size(26.dp),
                    onClick = {
                        val newValue = (item.curQuantity - 1).coerceAtLeast(0)
                        curQuantityText.value = newValue.toString()
                        onCurQuantityChange(newValue)
                    }
                ) {
                    // The minus button's decrement starts from item.curQuantity, not from the
                    // field text, and stops at 0: 4 becomes 3, and 0 stays 0.
                    Text("-")
                }
                
                // 输入框
                val isQuantityFieldFocused = remember { mutableStateOf(false) }
                // Fixed 50x26dp frame whose border turns blue 0xFF2196F3 while the field is
                // focused. The focus flag is remembered separately for each card.
                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .height(26.dp)
                        .border(
                            1.dp, 
                            if (isQuantityFieldFocused.value) Color(0xFF2196F3) else Color.Gray, 
                            RoundedCornerShape(4.dp)
                        )
                        .background(Color.Transparent, RoundedCornerShape(4.dp)),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                        // Accepts only digit text. Letters or signs are rejected and the field
                        // keeps its old text. Text too long for an Int makes toIntOrNull return
                        // null, so it is rejected as well. Example: "12" reports 12, while "1a" is
                        // ignored.
                        BasicTextField(
                            value = curQuantityText.value,
                            onValueChange = { newValue ->
                                if (newValue.isEmpty()) {
                                    curQuantityText.value = ""
                                    // Reporting 0 changes curQuantity, which changes the remember
                                    // key above and refills the text with "0". When curQuantity
                                    // was already 0, the key is unchanged and the field stays
                                    // empty.
                                    onCurQuantityChange(0)
                                } else if (newValue.all { it.isDigit() }) {
                                    val intValue = newValue.toIntOrNull()
                                    if (intValue != null && intValue >= 0) {
                                        // Leading zeros stay in the text while the reported value
                                        // drops them: "007" reports 7. If that changes
                                        // curQuantity, the keyed remember above resets the text to
                                        // "7".
                                        curQuantityText.value = newValue
                                        onCurQuantityChange(intValue)
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .onFocusChanged { focusState ->
                                    isQuantityFieldFocused.value = focusState.isFocused
                                },
                            textStyle = TextStyle(
                                color = Color.Black,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 14.sp,
                            ),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The hint "0" is drawn only while the text is empty, matching
                                    // the 0 reported for empty input.
                                    if (curQuantityText.value.isEmpty()) {
                                        Text(
                                            text = "0",
                                            color = Color.Gray,
                                            fontSize = 14.sp,
                                            textAlign = TextAlign.Center,
                                            lineHeight = 14.sp
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )
                }
                
                // 加号按钮
                IconButton(
                    modifier = Modifier.size(26.dp),
                    onClick = {
                        val newValue = item.curQuantity + 1
                        curQuantityText.value = newValue.toString()
                        onCurQuantityChange(newValue)
                    }
                ) {
                    // The plus button's increment also starts from item.curQuantity, so it
                    // continues from the last accepted value: typing 8 and then pressing plus
                    // gives 9.
                    Text("+")
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 仓库ID和位置
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the row's own warehouseId, not the default warehouse from TokenManager
                // that submitStock uses.
                Text(
                    text = "仓库ID: ${item.warehouseId}",
                    color = Color.Gray,
                    fontSize = 14.sp
                )
                // The position takes the remaining width and wraps to at most two lines before it
                // is cut off with an ellipsis.
                Text(
                    text = "位置: ${item.position}",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            
            // The update time below is shown exactly as the string in StockItem, with no
            // formatting.
            Spacer(modifier = Modifier.height(8.dp))
            
            // 更新时间
            Text(
                text = item.updateTime,
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
