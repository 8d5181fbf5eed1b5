/*
 * Wires the stock-in tab to InventoryInViewModel and hands the shared scan page,
 * LocationIsbnScanScreen, its data and callbacks. The location text lives in a MutableState that
 * both the page and a persisting effect use, so every edit is stored at once.
 * LocationIsbnScanScreen decides where each scan goes. Hardware scans follow pdaTarget, which is
 * set by whichever field last took focus. Camera scans follow cameraTarget, whose Hidden value
 * also means the camera is closed. Scanned codes and the submit go to the view model with a
 * callback that toasts any non-blank message.
 */
package com.obvetor.erp.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.util.InventoryCache
import com.obvetor.erp.viewmodel.InventoryInViewModel
import kotlinx.coroutines.delay

/**
 * 入库（底部第 4 个标签）：扫库位、扫 ISBN 生成入库列表（同 ISBN+库位 数量+1，列表本地保存），
 * 可改数量、删除、点击编辑货品档案、清空，提交到默认仓库。库位输入也本地保存。
 * 默认仓库由 InventoryInViewModel 在提交时检查；扫码结果由它朗读。
 */
@Composable
fun InventoryInScreen() {
    val viewModel: InventoryInViewModel = viewModel()
    val inventoryList by viewModel.inventoryList.collectAsState()
    // Starts from the stored location and is passed down as MutableState, so
    // LocationIsbnScanScreen can both read and overwrite it.
    val location = remember { mutableStateOf(InventoryCache.loadLocationInput()) }
    // A non-null value means the archive edit dialog is open for that row; dismissing sets it back
    // to null.
    var editingItem by remember { mutableStateOf<InventoryItem?>(null) }

    // 库位 is kept across restarts; an emptied field clears the kept one.
    LaunchedEffect(location.value) {
        if (location.value.isEmpty()) InventoryCache.clearLocationInput() else InventoryCache.saveLocationInput(location.value)
    }

    // remember(item) creates a new save handler only when the edited item changes, so
    // recompositions reuse the same one.
    editingItem?.let { item ->
        InventoryItemArchiveEditDialog(
            item = item,
            onDismiss = { editingItem = null },
            onSaved = remember(item) { UpdateArchiveEditHandler(viewModel, item) }
        )
    }

    // The row handlers are remembered per item for the same reason: a row whose item value changes
    // gets fresh handlers bound to the new value.
    LocationIsbnScanScreen(
        title = "入库",
        navigationIcon = {},
        location = location,
        inventoryList = inventoryList,
        isLoading = viewModel.isLoading.collectAsState(),
        onScan = viewModel::scanBarcode,
        itemRow = { item ->
            InventoryItemRow(
                item = item,
                onQuantityChange = remember(item) { QuantityChangeHandler(viewModel, item) },
                onRemove = remember(item) { RemoveItemHandler(viewModel, item) },
                onClick = { editingItem = item }
            )
        },
        onClear = viewModel::clearAll,
        onSubmit = viewModel::submitInventory,
        submitContent = { isLoading ->
            SubmitButtonContent(isLoading)
            Spacer(Modifier.width(8.dp))
            Text("提交")
        }
    )
}

/**
 * 入库 / 手工出库共用的页面：库位框、ISBN 框、列表与「清空 / 提交」。
 * PDA 扫码落到最后获得焦点的输入框；相机扫码填 cameraTarget 指向的框，关闭时为 Hidden。
 * 扫码、提交的结果消息以 Toast 显示（成功时消息为空，不提示）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LocationIsbnScanScreen(
    title: String,
    navigationIcon: @Composable () -> Unit,
    location: MutableState<String>,
    inventoryList: List<InventoryItem>,
    isLoading: State<Boolean>,
    onScan: (code: String, location: String, onResult: (Boolean, String) -> Unit) -> Unit,
    itemRow: @Composable (InventoryItem) -> Unit,
    onClear: () -> Unit,
    onSubmit: (onResult: (Boolean, String) -> Unit) -> Unit,
    submitContent: @Composable (isLoading: State<Boolean>) -> Unit,
) {
    val context = LocalContext.current
    // Raw text of the ISBN field. scan clears it before each lookup, so the next scan starts from
    // an empty field.
    var isbn by remember { mutableStateOf("") }
    // The field that receives hardware scans; it starts on Barcode and then follows focus.
    var pdaTarget by remember { mutableStateOf<InventoryInScanTarget>(InventoryInScanTarget.Barcode) }
    // Hidden also means the camera is closed; Location or Barcode opens the camera for that field.
    var cameraTarget by remember { mutableStateOf<InventoryInScanTarget>(InventoryInScanTarget.Hidden) }
    val isbnFocusRequester = remember { FocusRequester() }

    // Success of a submit comes back with an empty message, which stays silent.
    val onResult: (Boolean, String) -> Unit = { _, message ->
        if (message.isNotBlank()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // The code is stripped and trimmed before use, so a code of only spaces becomes empty and is
    // dropped without calling onScan. The current location is sent along with each code.
    fun scan(code: String) {
        val clean = stripPdaTypingControlChars(code).trim()
        if (clean.isBlank()) return
        isbn = ""
        onScan(clean, location.value, onResult)
    }

    // A scanned location moves on to the ISBN field, so the next scans are books.
    fun setLocation(code: String) {
        location.value = stripPdaTypingControlChars(code).trim()
        pdaTarget = InventoryInScanTarget.Barcode
        isbnFocusRequester.requestFocus()
    }

    // Runs once after a 280 ms wait and puts focus on the ISBN field, so the first scan is treated
    // as a book.
    LaunchedEffect(Unit) {
        delay(280)
        isbnFocusRequester.requestFocus()
    }

    // Scans are ignored while the camera is open, or when nothing is left after stripping. The raw
    // code is passed on, and setLocation and scan strip it again.
    HardwareScanListener { scanned ->
        if (cameraTarget != InventoryInScanTarget.Hidden) return@HardwareScanListener
        if (stripPdaTypingControlChars(scanned).isBlank()) return@HardwareScanListener
        when (pdaTarget) {
            InventoryInScanTarget.Location -> setLocation(scanned)
            InventoryInScanTarget.Barcode -> scan(scanned)
            InventoryInScanTarget.Hidden -> {}
        }
    }

    // target is captured so the callback uses the field the camera was opened for. The early
    // return replaces the whole page with the camera screen until it closes.
    if (cameraTarget != InventoryInScanTarget.Hidden) {
        val target = cameraTarget
        BarcodeScannerScreen(
            onScan = { code ->
                cameraTarget = InventoryInScanTarget.Hidden
                when (target) {
                    // A camera-scanned location is written directly, so pdaTarget and focus stay
                    // as they were.
                    InventoryInScanTarget.Location -> location.value = stripPdaTypingControlChars(code).trim()
                    InventoryInScanTarget.Barcode -> scan(code)
                    InventoryInScanTarget.Hidden -> {}
                }
            },
            onCancel = { cameraTarget = InventoryInScanTarget.Hidden }
        )
        return
    }

    Scaffold(
        modifier = pdaSafeScreenRoot(Modifier.fillMaxSize()),
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title) },
                navigationIcon = navigationIcon,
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
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Focusing this field points hardware scans at the location. Done goes through
            // setLocation, which moves focus on to the ISBN field.
            InventoryScanField(
                value = location.value,
                onValueChange = { location.value = it },
                label = "库位",
                onFocused = { pdaTarget = InventoryInScanTarget.Location },
                onCameraClick = { cameraTarget = InventoryInScanTarget.Location },
                onDone = { setLocation(location.value) },
                modifier = Modifier.fillMaxWidth()
            )
            // Only this field takes isbnFocusRequester, which both the start-up effect and
            // setLocation use.
            InventoryScanField(
                value = isbn,
                onValueChange = { isbn = it },
                label = "ISBN",
                onFocused = { pdaTarget = InventoryInScanTarget.Barcode },
                onCameraClick = { cameraTarget = InventoryInScanTarget.Barcode },
                onDone = { scan(isbn) },
                modifier = Modifier.fillMaxWidth(),
                focusRequester = isbnFocusRequester
            )
            // Counts rows and books separately: two rows with quantities 3 and 2 read 共 2 条，合计 5
            // 本.
            Text(
                "共 ${inventoryList.size} 条，合计 ${inventoryList.sumOf { it.quantity }} 本",
                fontSize = 13.sp,
                color = Color.Gray
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys join ISBN and location, so ISBN x at location A1 keys as x|A1, and a null
                // location gives x|null. LazyColumn throws on duplicate keys, so the list must
                // hold at most one row per ISBN and location pair.
                items(inventoryList, key = { "${it.isbn}|${it.location}" }) { item -> itemRow(item) }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Clear needs at least one row and no running request. Submit is blocked only
                // while loading, so it can be pressed with an empty list.
                OutlinedButton(
                    onClick = onClear,
                    enabled = inventoryList.isNotEmpty() && !isLoading.value,
                    modifier = pdaScanExcludeFromFocus(Modifier.weight(1f))
                ) {
                    Text("清空")
                }
                Button(
                    onClick = { onSubmit(onResult) },
                    enabled = !isLoading.value,
                    modifier = pdaScanExcludeFromFocus(Modifier.weight(1f))
                ) {
                    // submitContent receives the State itself, so it reads the current loading
                    // flag whenever it recomposes.
                    submitContent(isLoading)
                }
            }
        }
    }
}
