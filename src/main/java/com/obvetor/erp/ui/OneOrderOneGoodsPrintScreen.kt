/*
 * Runs the one-order-one-goods print flow. It lists the pick batches of the default warehouse and,
 * once a batch is tapped, shows a detail view where barcodes are scanned and submitted for
 * printing. The selected batch name, held in a saveable MutableState, is the only switch between
 * the two views: the top bar arrow clears it, and a keyed effect reloads the batch's detail rows
 * whenever it changes. State objects are passed into top-level helpers that launch loads in the
 * screen's coroutine scope, so those loads survive recomposition but end when the screen leaves
 * composition. The detail view owns two printer socket connections, the courier waybill choice and
 * the scan field, and it tells HardwareScanManager while it is active.
 */
package com.obvetor.erp.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvetor.erp.model.PickBatchDetailItem
import com.obvetor.erp.model.PickBatchItem
import com.obvetor.erp.model.PostSettingItem
import com.obvetor.erp.repository.PrintLogicRepository
import com.obvetor.erp.util.HardwareScanManager
import com.obvetor.erp.util.PrinterConfigStore
import com.obvetor.erp.util.PrinterSocketManager
import com.obvetor.erp.util.TokenManager
import com.obvetor.erp.util.TtsHelper

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared by the courier dropdown field and its menu items, so both show the same text size.
 */
private val PrintDetailFieldStyle = TextStyle(fontSize = 12.sp)
/** 扫码输入框：字略大，行高紧凑 */
private val BarcodeFieldTextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

/**
 * Entry composable: with no batch selected it shows the batch list, otherwise the detail view of
 * that batch. The selection survives configuration changes through rememberSaveable. The lists and
 * loading flags use plain remember, so after recreation they are fetched again by the Unit-keyed
 * list load and the selection-keyed detail effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OneOrderOneGoodsPrintScreen(onNavigateBack: () -> Unit = {}) {
    val context = LocalContext.current
    val batchListState = remember { mutableStateOf<List<PickBatchItem>>(emptyList()) }
    val batchList by batchListState
    val detailListState = remember { mutableStateOf<List<PickBatchDetailItem>>(emptyList()) }
    var detailList by detailListState
    val selectedPickBatchState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedPickBatch by selectedPickBatchState
    val listLoadingState = remember { mutableStateOf(false) }
    val listLoading by listLoadingState
    var detailLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read on each composition; null stops the batch list from loading and shows the red hint
    // instead of the gray one.
    val warehouseId = TokenManager.getWarehouseId()

    // Runs after every successful recomposition, so the scan manager's flag follows the selection:
    // true while a batch is open, false on the list. The detail content sets the same flag itself,
    // and both reset it to false when they leave composition.
    SideEffect {
        HardwareScanManager.setOneOrderOneGoodsPrintDetailActive(selectedPickBatch != null)
    }
    // Keyed on Unit, so this reset happens only when the whole screen leaves composition, not on
    // each change of selection.
    DisposableEffect(Unit) {
        onDispose {
            HardwareScanManager.setOneOrderOneGoodsPrintDetailActive(false)
        }
    }
    // Handles system back only while the list is shown; leaving an open batch goes through the top
    // bar arrow.
    BackHandler(enabled = selectedPickBatch == null) {
        onNavigateBack()
    }
    // Reload the detail list whenever another batch is opened
    LaunchedEffect(selectedPickBatch) {
        // Cleared first so the previous batch's rows never appear under the new title, and so the
        // rows are also emptied when the selection goes back to null.
        detailList = emptyList()
        val batch = selectedPickBatch?.trim() ?: ""
        // A null or all-whitespace selection loads nothing, and detailLoading keeps its current
        // value.
        if (batch.isBlank()) return@LaunchedEffect
        detailLoading = true
        // Launched in the screen scope, not the effect's, so changing the batch does not cancel
        // this load; only leaving the screen does. A load that ends after another batch was opened
        // leaves that batch's rows and spinner alone.
        scope.launch {
            try {
                val rows = PrintLogicRepository().pickBatchDetail(batch)
                // selectedPickBatch reads the state through its delegate, so this compares against
                // the selection that is current when the request returns, not the one captured at
                // launch. Example: open B1, then B2 before B1's rows arrive; B1's result fails the
                // check and is dropped.
                if (selectedPickBatch?.trim() == batch) detailList = rows
            } finally {
                if (selectedPickBatch?.trim() == batch) detailLoading = false
            }
        }
    }
    LaunchedEffect(Unit) {
        // Runs once on first composition; with no default warehouse the toast appears right away.
        loadBatchList(warehouseId, context, scope, listLoadingState, batchListState)
    }
    Scaffold(
        modifier = pdaSafeScreenRoot(Modifier.fillMaxSize()),
        topBar = {
            TopAppBar(
                title = { Text(selectedPickBatch ?: "一单一货打印") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectedPickBatch != null) selectedPickBatch = null else onNavigateBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF6200EE), titleContentColor = Color.White)
            )
        }
    ) { padding ->
        if (selectedPickBatch == null) {
            Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (warehouseId != null) {
                    Text("仓库已选（设置中的默认仓库）", Modifier.padding(bottom = 8.dp), fontSize = 14.sp, color = Color.Gray)
                } else {
                    Text("请先在设置中选择默认仓库", Modifier.padding(bottom = 8.dp), fontSize = 14.sp, color = Color(0xFFE53935))
                }
                // Disabled while listLoading is true, so a tap cannot start a second request while
                // one is still shown as running.
                Button(
                    onClick = { loadBatchList(warehouseId, context, scope, listLoadingState, batchListState) },
                    enabled = !listLoading
                ) {
                    Text("加载可领取批次")
                }
                Text("批次数量: ${batchList.size}", Modifier.padding(8.dp), color = Color.Gray)
                // The hint and list appear only when at least one batch came back; an empty result
                // shows just a count of 0.
                if (batchList.isNotEmpty()) {
                    Text("点击批次进入打印（与 Web「去打印本批次」一致）", Modifier.padding(top = 8.dp), fontSize = 13.sp, color = Color.Gray)
                    // weight(1f) gives the list the space left below the header, so it scrolls
                    // inside the column.
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A card whose pickBatch is null ignores taps (see
                        // OneOrderOneGoodsBatchCard), so the selection is never set from it.
                        itemsIndexed(batchList) { _, item -> OneOrderOneGoodsBatchCard(item, onBatchSelected = { selectedPickBatch = it }) }
                    }
                }
            }
        } else {
            // loadDetailOnly is passed down as the refresh callback. Unlike the selection-keyed
            // effect, it neither clears the rows nor touches detailLoading, so the current rows
            // stay visible until the new ones replace them.
            OneOrderOneGoodsPrintDetailContent(padding, selectedPickBatch, detailLoading, detailList, { loadDetailOnly(scope, selectedPickBatchState, detailListState) })
        }
    }
}

// State accessors for the pick batch, detail and loading values, plus the two helpers
// that load batch and detail data.

private fun getBatchList(batchListState: androidx.compose.runtime.MutableState<List<PickBatchItem>>): List<PickBatchItem> = batchListState.value
/**
 * Each accessor only reads or writes the value of the MutableState it is given. The caller owns
 * the state object, so a write here recomposes whatever reads that state.
 */
private fun setBatchList(batchListState: androidx.compose.runtime.MutableState<List<PickBatchItem>>, list: List<PickBatchItem>) { batchListState.value = list }
private fun getDetailList(detailListState: androidx.compose.runtime.MutableState<List<PickBatchDetailItem>>): List<PickBatchDetailItem> = detailListState.value
internal fun setDetailList(detailListState: androidx.compose.runtime.MutableState<List<PickBatchDetailItem>>, list: List<PickBatchDetailItem>) { detailListState.value = list }
internal fun getSelectedPickBatch(selectedPickBatchState: androidx.compose.runtime.MutableState<String?>): String? = selectedPickBatchState.value
internal fun setSelectedPickBatch(selectedPickBatchState: androidx.compose.runtime.MutableState<String?>, value: String?) { selectedPickBatchState.value = value }
private fun getListLoading(listLoadingState: androidx.compose.runtime.MutableState<Boolean>): Boolean = listLoadingState.value
private fun setListLoading(listLoadingState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { listLoadingState.value = value }
private fun getDetailLoading(detailLoadingState: androidx.compose.runtime.MutableState<Boolean>): Boolean = detailLoadingState.value
internal fun setDetailLoading(detailLoadingState: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { detailLoadingState.value = value }

/**
 * Fetches the pick batches of warehouseId in scope and stores result.records in batchListState.
 * With no warehouse it shows a toast and starts nothing. listLoadingState is true from the start
 * of the request until it ends, and the finally block clears it even when the request throws,
 * which re-enables the load button; in that case the previous list stays in place.
 */
private fun loadBatchList(
    warehouseId: Int?,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    listLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    batchListState: androidx.compose.runtime.MutableState<List<PickBatchItem>>
) {
    if (warehouseId == null) {
        Toast.makeText(context, "请先在设置中选择仓库", Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        setListLoading(listLoadingState, true)
        try {
            val result = PrintLogicRepository().pickBatchList(warehouseId)
            setBatchList(batchListState, result.records)
        } finally {
            setListLoading(listLoadingState, false)
        }
    }
}

/**
 * Refetches the detail rows of the batch selected when the call runs and replaces the list. A null
 * or blank selection does nothing. Any Exception from the request is swallowed and the old rows
 * are kept. The result is stored without comparing it against the selection a second time.
 */
private fun loadDetailOnly(
    scope: kotlinx.coroutines.CoroutineScope,
    selectedPickBatchState: androidx.compose.runtime.MutableState<String?>,
    detailListState: androidx.compose.runtime.MutableState<List<PickBatchDetailItem>>
) {
    // Read at call time, trimmed the same way as the selection-keyed load, so both request the
    // same batch name.
    val batch = getSelectedPickBatch(selectedPickBatchState)?.trim() ?: ""
    if (batch.isBlank()) return
    scope.launch {
        try {
            val result = PrintLogicRepository().pickBatchDetail(batch)
            setDetailList(detailListState, result)
        } catch (_: Exception) {}
    }
}

/**
 * Detail view of one batch. The printer sockets, courier choice, scan text and dialog flags are
 * held in remember state, so all of them reset whenever this composable leaves composition, for
 * example on returning to the list. Scans arrive from the hardware listener or from the field's
 * Done action, and both go to doBarcodeSubmit with the same state objects. pickBatch,
 * detailLoading and detailList come from the parent and are only used to gate controls or to
 * display.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OneOrderOneGoodsPrintDetailContent(
    padding: PaddingValues,
    pickBatch: String?,
    detailLoading: Boolean,
    detailList: List<PickBatchDetailItem>,
    loadDetail: () -> Unit
) {
    val context = LocalContext.current
    val scanInput = remember { mutableStateOf("") }
    val postSettings = remember { mutableStateOf<List<PostSettingItem>>(emptyList()) }
    val selectedPostId = remember { mutableStateOf<String?>(null) }
    val postMenuExpanded = remember { mutableStateOf(false) }
    val showPrinterConfig = remember { mutableStateOf(false) }
    // Prefilled from the stored addresses. The dialog edits these copies, and nothing is stored
    // until Save is pressed.
    val configPdd = remember { mutableStateOf(PrinterConfigStore.loadPddAddress(context)) }
    val configCainiao = remember { mutableStateOf(PrinterConfigStore.loadCainiaoAddress(context)) }
    // Passed to doBarcodeSubmit; while it is true, the scan field and the camera button are
    // disabled.
    val printSubmitting = remember { mutableStateOf(false) }
    val showGoodsScanner = remember { mutableStateOf(false) }
    /** 两台打印机各自的连接状态，由回调更新。任何一台在线就允许扫码打印。 */
    val pddOkState = remember { mutableStateOf(false) }
    val cainiaoOkState = remember { mutableStateOf(false) }
    // Recomputed on every recomposition; it gates the scan field, the camera button and the
    // delayed focus effect.
    val printersConnected = pddOkState.value || cainiaoOkState.value
    /** PDD / 菜鸟 socket 管理器：连接状态变化时更新上面两个状态。 */
    val socketMgr = remember {
        // Created once per entry into the detail view. Its callbacks write the two states above,
        // so each status change recomposes the status row and scanEnabled.
        PrinterSocketManager(
            onPddStatus = { ok -> pddOkState.value = ok },
            onCainiaoStatus = { ok -> cainiaoOkState.value = ok }
        )
    }
    DisposableEffect(Unit) {
        // Connects when the detail view enters composition. The disconnect on dispose means that
        // leaving the batch closes both connections. reconnectPrinters is called again after
        // addresses are saved.
        reconnectPrinters(context, socketMgr)
        onDispose {
            socketMgr.disconnect()
        }
    }
    /** 打印明细界面可见期间，通知硬件扫码管理器当前处于本界面。 */
    DisposableEffect(Unit) {
        HardwareScanManager.setOneOrderOneGoodsPrintDetailActive(true)
        onDispose {
            HardwareScanManager.setOneOrderOneGoodsPrintDetailActive(false)
        }
    }
    val scope = rememberCoroutineScope()
    val scanFocusRequester = remember { FocusRequester() }

    /** 防重复提交打印 */
    val printSubmitLock = remember { Any() }
    // The hardware path passes the scanned text as pdaCode, while the keyboard path below leaves
    // it out. Both pass the same lock object, printSubmitting state and loadDetail refresh.
    HardwareScanListener { code ->
        doBarcodeSubmit(
            printersConnected, context, pickBatch, printSubmitLock, scope, scanInput, selectedPostId,
            printSubmitting, scanFocusRequester, socketMgr, loadDetail, pdaCode = code
        )
    }

    LaunchedEffect(Unit) {
        // TtsHelper is initialised once per entry into the detail view.
        TtsHelper.init(context)
        // Launched in the composable's scope, so the effect returns at once and the courier list
        // fills in when the request finishes.
        scope.launch { loadPostSettings(postSettings) }
    }
    LaunchedEffect(postSettings.value) {
        val list = postSettings.value
        // Picks the first courier only when none is chosen yet. Example: list [A, B] with a null
        // selection gives A. A selection already made is kept, even if a later list no longer
        // contains it.
        if (selectedPostId.value == null && list.isNotEmpty()) {
            selectedPostId.value = list.first().id
        }
    }
    LaunchedEffect(showPrinterConfig.value) {
        // Reloads from storage each time the dialog opens, which drops any edits left in the
        // fields by a dialog closed with Cancel.
        if (showPrinterConfig.value) {
            configPdd.value = PrinterConfigStore.loadPddAddress(context)
            configCainiao.value = PrinterConfigStore.loadCainiaoAddress(context)
        }
    }
    // 有批次、明细加载完且有打印机在线时，稍后聚焦扫码输入框
    LaunchedEffect(pickBatch, detailLoading, printersConnected) {
        // Keyed on all three values, so any change restarts the effect and cancels a pending
        // delay. Focus is requested only when a batch is open, its detail load has finished and at
        // least one printer is online.
        if (pickBatch.isNullOrBlank() || detailLoading) return@LaunchedEffect
        if (!printersConnected) return@LaunchedEffect
        delay(280)
        scanFocusRequester.requestFocus()
    }

    // Returns early so the camera scanner replaces the whole detail view. The remembered state and
    // effects above are still called on this path, so the sockets and the scan-active flag stay in
    // place while the camera is open.
    if (showGoodsScanner.value) {
        // A camera result only fills the field, with CR and LF removed and the text trimmed. It is
        // submitted only by Done or by a hardware scan.
        BarcodeScannerScreen(
            onScan = { raw ->
                showGoodsScanner.value = false
                scanInput.value = raw.replace("\r", "").replace("\n", "").trim()
            },
            onCancel = { showGoodsScanner.value = false }
        )
        return
    }

    if (showPrinterConfig.value) {
        // Save stores both fields, then shows whatever the store now returns, reconnects and
        // closes the dialog. Reconnect runs whether or not the save succeeded, and the toast
        // reports which case happened.
        AlertDialog(
            onDismissRequest = { showPrinterConfig.value = false },
            title = { Text("配置打印机地址") },
            text = {
                Column {
                    Text("拼多多打印", color = Color.Gray, fontSize = 12.sp)
                    OutlinedTextField(
                        value = configPdd.value,
                        onValueChange = { configPdd.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(PrinterConfigStore.DEFAULT_PDD) },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("菜鸟打印机", color = Color.Gray, fontSize = 12.sp)
                    OutlinedTextField(
                        value = configCainiao.value,
                        onValueChange = { configCainiao.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(PrinterConfigStore.DEFAULT_CAINIAO) },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val ok = PrinterConfigStore.saveAddresses(context, configPdd.value, configCainiao.value)
                        configPdd.value = PrinterConfigStore.loadPddAddress(context)
                        configCainiao.value = PrinterConfigStore.loadCainiaoAddress(context)
                        // 保存后立即尝试重连
                        reconnectPrinters(context, socketMgr)
                        showPrinterConfig.value = false
                        Toast.makeText(context, if (ok) "已保存到本机并尝试连接" else "保存失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { showPrinterConfig.value = false }) { Text("取消") }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            /** 双路独立显示连接状态。 */
            Text("拼多多: ", color = Color.Gray, fontSize = 11.sp)
            Text(
                if (pddOkState.value) "已连接" else "未连接",
                color = if (pddOkState.value) Color(0xFF4CAF50) else Color(0xFFE53935),
                fontSize = 11.sp
            )
            Spacer(Modifier.width(8.dp))
            Text("菜鸟: ", color = Color.Gray, fontSize = 11.sp)
            Text(
                if (cainiaoOkState.value) "已连接" else "未连接",
                color = if (cainiaoOkState.value) Color(0xFF4CAF50) else Color(0xFFE53935),
                fontSize = 11.sp
            )
            Spacer(Modifier.width(4.dp))
            // Uses the same pdaScanExcludeFromFocus wrapper as the dropdown field and the camera
            // button.
            TextButton(
                onClick = { showPrinterConfig.value = true },
                modifier = pdaScanExcludeFromFocus(Modifier.heightIn(max = 32.dp))
            ) {
                Text("配置打印机", fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(4.dp))
        if (detailLoading) {
            Text("正在加载批次明细…", color = Color(0xFF1565C0), fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
        }
        Text("电子面单", color = Color.Gray, fontSize = 10.sp)
        ExposedDropdownMenuBox(
            expanded = postMenuExpanded.value,
            onExpandedChange = { postMenuExpanded.value = it }
        ) {
            // The label falls back from serviceName to branchName to 面单- plus the id (empty when
            // the id is null); with no matching id it shows the prompt. The field is read-only and
            // ignores edits, so only the menu can change the choice.
            OutlinedTextField(
                value = postSettings.value.find { it.id == selectedPostId.value }
                    ?.let { it.serviceName ?: it.branchName ?: ("面单-${it.id ?: ""}") } ?: "请选择物流面单",
                onValueChange = { },
                modifier = pdaScanExcludeFromFocus(Modifier.fillMaxWidth().heightIn(max = 44.dp).menuAnchor()),
                readOnly = true,
                textStyle = PrintDetailFieldStyle,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(postMenuExpanded.value) }
            )
            ExposedDropdownMenu(
                expanded = postMenuExpanded.value,
                onDismissRequest = { postMenuExpanded.value = false }
            ) {
                PostMenuItems(postSettings, selectedPostId, postMenuExpanded)
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Scanning needs a printer online, no submission in flight and no detail load running.
            // The camera button below repeats this same condition.
            val scanEnabled =
                printersConnected && !printSubmitting.value && !detailLoading
            OutlinedTextField(
                value = scanInput.value,
                onValueChange = { scanInput.value = stripPdaTypingControlChars(it) },
                modifier = pdaSafeScanFieldPreview(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .focusRequester(scanFocusRequester)
                ),
                enabled = scanEnabled,
                textStyle = BarcodeFieldTextStyle,
                placeholder = { Text("扫描条码或手动输入") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        doBarcodeSubmit(
                            printersConnected, context, pickBatch, printSubmitLock, scope,
                            scanInput, selectedPostId, printSubmitting, scanFocusRequester,
                            socketMgr, loadDetail
                        )
                    }
                ),
                singleLine = true
            )
            IconButton(
                onClick = { showGoodsScanner.value = true },
                modifier = pdaScanExcludeFromFocus(Modifier.size(40.dp)),
                // 与扫码输入框相同的启用条件
                enabled = printersConnected && !printSubmitting.value && !detailLoading
            ) {
                Icon(Icons.Default.CameraAlt, contentDescription = "相机扫码", tint = MaterialTheme.colorScheme.primary)
            }
        }
        Spacer(Modifier.height(4.dp))
        // Counts only rows waiting to print; other statuses add to the total alone. Example: 5
        // rows with 2 waiting show 共 5 条，待打印 2 条.
        val waitPrintDetailCount = detailList.count { it.pickStatus == "PICK_STATUS_WAIT_PRINT" }
        Text(
            "本批次共 ${detailList.size} 条，待打印 $waitPrintDetailCount 条",
            modifier = Modifier.padding(vertical = 2.dp),
            color = Color.Gray,
            fontSize = 10.sp
        )
        Text("本批次明细", modifier = Modifier.padding(top = 2.dp), color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // index + 1 gives each row a 1-based position in the order the rows were returned.
            itemsIndexed(detailList) { index, item ->
                val isPendingScan = item.pickStatus == "PICK_STATUS_WAIT_PRINT"
                val isAfterCheckCard = item.pickStatus == "PICK_STATUS_AFTER_CHECK_CARD"
                // The waiting check comes first in the when. Both flags compare the same field, so
                // at most one of them can be true.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = when {
                            isPendingScan -> Color(0xFFFFFDE7)
                            isAfterCheckCard -> Color(0xFFE3F2FD)
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                    )
                ) {
                    Row(
                        modifier = Modifier.padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${index + 1}",
                            modifier = Modifier.width(22.dp),
                            color = Color.Gray,
                            fontSize = 10.sp
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank postNo counts as missing and commodityWaybillNo is used
                            // instead. With both missing, the number part is empty and only ^
                            // follows the label.
                            val printedNo = item.postNo?.takeIf { it.isNotBlank() }
                                ?: item.commodityWaybillNo.orEmpty()
                            val rootText = buildAnnotatedString {
                                pushStyle(
                                    SpanStyle(
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                append("快递单号：")
                                pop()
                                pushStyle(
                                    SpanStyle(
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        baselineShift = BaselineShift.Superscript,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                )
                                // The ^ is part of the text and is drawn in the same superscript
                                // span as the number.
                                append("^$printedNo")
                                pop()
                            }
                            Text(rootText)
                            // act1688SkuCode is used when it is not blank, otherwise sku,
                            // otherwise an empty string.
                            val skuCode = item.act1688SkuCode?.takeIf { it.isNotBlank() }
                                ?: item.sku.orEmpty()
                            val sub = buildAnnotatedString {
                                append("SKU:")
                                // Examples: code A1 with attribute Red gives SKU:A1-Red, with Red
                                // emphasised; code A1 with no attribute gives SKU:A1; with no code
                                // the line is SKU: followed by the emphasised attribute, or by
                                // nothing.
                                if (skuCode.isNotBlank()) {
                                    append(skuCode)
                                    if (!item.skuAttribute.isNullOrBlank()) {
                                        append("-")
                                        pushStyle(
                                            SpanStyle(
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        )
                                        append(item.skuAttribute ?: "")
                                        pop()
                                    }
                                } else {
                                    pushStyle(
                                        SpanStyle(
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    )
                                    append(item.skuAttribute ?: "")
                                    pop()
                                }
                            }
                            Text(sub, color = Color.Gray, fontSize = 10.sp)
                            // Example: batch B01 with orderNum 3 gives B01 -3 件. Without orderNum
                            // the line is the batch name, or — when the name is null.
                            val batchQty = if (item.orderNum != null) "$pickBatch -${item.orderNum} 件" else (pickBatch ?: "—")
                            Text(batchQty, color = Color.Gray, fontSize = 10.sp)
                        }
                        val statusDisplay = pickStatusDisplay(item.pickStatus, item.pickStatusNote)
                        Text(
                            statusDisplay,
                            color = pickStatusColor(item.pickStatus),
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

/** One batch row of the list: its number, time and counts; a tap opens the batch. */
@Composable
private fun OneOrderOneGoodsBatchCard(item: PickBatchItem, onBatchSelected: (String) -> Unit) {
    // The tap handler passes pickBatch to the callback only when it is non-null, so a card without
    // a batch number cannot be opened.
    Card(modifier = Modifier.fillMaxWidth().clickable { item.pickBatch?.let(onBatchSelected) }) {
        Column(Modifier.padding(12.dp)) {
            Text(item.pickBatch ?: "—", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(item.createPickBatchTime.orEmpty(), fontSize = 12.sp, color = Color.Gray)
            Text(
                "共 ${item.pickCount} 件  待打印 ${item.waitPrintCount}  已发送 ${item.sendToPrintCount}  已打印 ${item.printedCount}",
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
    }
}

/** Loads the enabled couriers (waybill settings) into [postSettings]. */
internal suspend fun loadPostSettings(postSettings: MutableState<List<PostSettingItem>>) {
    // Replaces the list in a single assignment; the effect keyed on postSettings.value then picks
    // a default courier if none is chosen.
    postSettings.value = PrintLogicRepository().getEnablePostSetting()
}

/** The courier menu's items; picking one selects it and closes the menu. */
@Composable
internal fun PostMenuItems(
    postSettings: MutableState<List<PostSettingItem>>,
    selectedPostId: MutableState<String?>,
    postMenuExpanded: MutableState<Boolean>
) {
    // One menu item per setting, in list order, labelled with the same fallback chain as the
    // dropdown field.
    postSettings.value.forEach { post ->
        DropdownMenuItem(
            text = { Text(post.serviceName ?: post.branchName ?: "面单-${post.id ?: ""}", style = PrintDetailFieldStyle) },
            onClick = {
                selectedPostId.value = post.id
                postMenuExpanded.value = false
            }
        )
    }
}

/** Status text of a detail line, with its note in brackets when there is one. */
private fun pickStatusDisplay(pickStatus: String?, pickStatusNote: String?): String {
    // Known codes map to fixed labels; an unknown code is shown as it is, and null is shown as —.
    val text = when (pickStatus) {
        "PICK_STATUS_WAIT_PICK" -> "待拣货"
        "PICK_STATUS_PICK_SUCCESS" -> "已拣货"
        "PICK_STATUS_WAIT_PRINT" -> "待打印"
        "PICK_STATUS_SEND_TO_PRINT" -> "已发送打印"
        "PICK_STATUS_PRINTED" -> "已打印"
        "PICK_STATUS_AFTER_CHECK_CARD" -> "已核对"
        else -> pickStatus ?: "—"
    }
    // Example: PICK_STATUS_PRINTED with note X gives 已打印（X）; a null or blank note adds nothing.
    return if (pickStatusNote.isNullOrBlank()) text else "$text（$pickStatusNote）"
}

/** Status colour: waiting to print orange, sent or printed green, checked blue, others gray. */
private fun pickStatusColor(pickStatus: String?): Color = when (pickStatus) {
    "PICK_STATUS_WAIT_PRINT" -> Color(0xFFE65100)
    "PICK_STATUS_SEND_TO_PRINT", "PICK_STATUS_PRINTED" -> Color(0xFF4CAF50)
    "PICK_STATUS_AFTER_CHECK_CARD" -> Color(0xFF1565C0)
    else -> Color.Gray
}
