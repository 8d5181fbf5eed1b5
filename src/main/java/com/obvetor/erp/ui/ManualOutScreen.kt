package com.obvetor.erp.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.obvetor.erp.viewmodel.ManualOutViewModel
import kotlinx.coroutines.delay

/**
 * 手工出库：扫库位、扫 ISBN 生成出库列表（同 ISBN+库位 数量+1），可改数量、删除、清空，提交出库。
 * 仓库取设置中的默认仓库（ManualOutViewModel 在提交时检查）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualOutScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val viewModel: ManualOutViewModel = viewModel()
    val inventoryList by viewModel.inventoryList.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    var location by remember { mutableStateOf("") }
    var isbn by remember { mutableStateOf("") }
    // PDA 扫码落到最后获得焦点的输入框；相机扫码填 cameraTarget 指向的框，关闭时为 Hidden。
    var pdaTarget by remember { mutableStateOf<ManualOutScanTarget>(ManualOutScanTarget.Barcode) }
    var cameraTarget by remember { mutableStateOf<ManualOutScanTarget>(ManualOutScanTarget.Hidden) }
    val isbnFocusRequester = remember { FocusRequester() }

    // Success of a submit comes back with an empty message, which stays silent.
    val onResult: (Boolean, String) -> Unit = { _, message ->
        if (message.isNotBlank()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun scan(code: String) {
        val clean = stripPdaTypingControlChars(code).trim()
        if (clean.isBlank()) return
        isbn = ""
        viewModel.scanBarcode(clean, location, onResult)
    }

    // A scanned location moves on to the ISBN field, so the next scans are books.
    fun setLocation(code: String) {
        location = stripPdaTypingControlChars(code).trim()
        pdaTarget = ManualOutScanTarget.Barcode
        isbnFocusRequester.requestFocus()
    }

    LaunchedEffect(Unit) {
        delay(280)
        isbnFocusRequester.requestFocus()
    }

    HardwareScanListener { scanned ->
        if (cameraTarget != ManualOutScanTarget.Hidden) return@HardwareScanListener
        if (stripPdaTypingControlChars(scanned).isBlank()) return@HardwareScanListener
        when (pdaTarget) {
            ManualOutScanTarget.Location -> setLocation(scanned)
            ManualOutScanTarget.Barcode -> scan(scanned)
            ManualOutScanTarget.Hidden -> {}
        }
    }

    if (cameraTarget != ManualOutScanTarget.Hidden) {
        val target = cameraTarget
        BarcodeScannerScreen(
            onScan = { code ->
                cameraTarget = ManualOutScanTarget.Hidden
                when (target) {
                    ManualOutScanTarget.Location -> location = stripPdaTypingControlChars(code).trim()
                    ManualOutScanTarget.Barcode -> scan(code)
                    ManualOutScanTarget.Hidden -> {}
                }
            },
            onCancel = { cameraTarget = ManualOutScanTarget.Hidden }
        )
        return
    }

    Scaffold(
        modifier = pdaSafeScreenRoot(Modifier.fillMaxSize()),
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("手工出库") },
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
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            InventoryScanField(
                value = location,
                onValueChange = { location = it },
                label = "库位",
                onFocused = { pdaTarget = ManualOutScanTarget.Location },
                onCameraClick = { cameraTarget = ManualOutScanTarget.Location },
                onDone = { setLocation(location) },
                modifier = Modifier.fillMaxWidth()
            )
            InventoryScanField(
                value = isbn,
                onValueChange = { isbn = it },
                label = "ISBN",
                onFocused = { pdaTarget = ManualOutScanTarget.Barcode },
                onCameraClick = { cameraTarget = ManualOutScanTarget.Barcode },
                onDone = { scan(isbn) },
                modifier = Modifier.fillMaxWidth(),
                focusRequester = isbnFocusRequester
            )
            Text(
                "共 ${inventoryList.size} 条，合计 ${inventoryList.sumOf { it.quantity }} 本",
                fontSize = 13.sp,
                color = Color.Gray
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(inventoryList, key = { "${it.isbn}|${it.location}" }) { item ->
                    InventoryItemRow(
                        item = item,
                        onQuantityChange = { viewModel.updateQuantity(item.isbn, it, item.location) },
                        onRemove = { viewModel.removeItem(item.isbn, item.location) }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedButton(
                    onClick = { viewModel.clearAll() },
                    enabled = inventoryList.isNotEmpty() && !isLoading.value,
                    modifier = pdaScanExcludeFromFocus(Modifier.weight(1f))
                ) {
                    Text("清空")
                }
                Button(
                    onClick = { viewModel.submitOutWarehouse(onResult) },
                    enabled = !isLoading.value,
                    modifier = pdaScanExcludeFromFocus(Modifier.weight(1f))
                ) {
                    if (isLoading.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("提交出库")
                    }
                }
            }
        }
    }
}
