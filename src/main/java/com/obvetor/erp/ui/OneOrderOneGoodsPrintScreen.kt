package com.obvetor.erp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvetor.erp.model.PickBatchDetailItem
import com.obvetor.erp.model.PickBatchItem
import com.obvetor.erp.util.HardwareScanManager
import com.obvetor.erp.util.TokenManager

import kotlinx.coroutines.launch

private val PrintDetailFieldStyle = TextStyle(fontSize = 12.sp)
private val BarcodeFieldTextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OneOrderOneGoodsPrintScreen(onNavigateBack: () -> Unit = {}) {
    val context = LocalContext.current
    val batchListState = remember { mutableStateOf<List<PickBatchItem>>(emptyList()) }
    val batchList by batchListState
    val detailListState = remember { mutableStateOf<List<PickBatchDetailItem>>(emptyList()) }
    var detailList by detailListState
    // Saveable so the open batch survives recreation; both lists are plain remember and are
    // fetched again by the effects below.
    val selectedPickBatchState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedPickBatch by selectedPickBatchState
    val listLoadingState = remember { mutableStateOf(false) }
    val listLoading by listLoadingState
    var detailLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val warehouseId = TokenManager.getWarehouseId()

    // Runs after every successful recomposition, so the scan manager's flag always matches whether
    // the detail view is showing.
    SideEffect {
        HardwareScanManager.setOneOrderOneGoodsPrintDetailActive(selectedPickBatch != null)
    }
    // Clears the flag when the screen leaves composition, even if a batch was still open.
    DisposableEffect(Unit) {
        onDispose {
            HardwareScanManager.setOneOrderOneGoodsPrintDetailActive(false)
        }
    }
    // System back leaves the screen only from the batch list; while a batch is open this handler
    // is off.
    BackHandler(enabled = selectedPickBatch == null) {
        onNavigateBack()
    }
    // Reload the detail list whenever another batch is opened
    LaunchedEffect(selectedPickBatch) {
        // Cleared first so the previous batch's rows never show under a new title; this also runs
        // when the selection returns to null.
        detailList = emptyList()
        val batch = selectedPickBatch?.trim() ?: ""
        // A null or blank batch id sends no request and leaves the list empty.
        if (batch.isBlank()) return@LaunchedEffect
        detailLoading = true
        // Launched in the screen scope, not the effect's, so changing the batch does not cancel
        // this load; only leaving the screen does.
        scope.launch {
            try {
                detailList = loadPickBatchDetails(batch)
            } finally {
                // In finally so the spinner stops even when the load throws.
                detailLoading = false
            }
        }
    }
    // Loads the batch list once, when the screen enters composition.
    LaunchedEffect(Unit) {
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
                Button(
                    onClick = { loadBatchList(warehouseId, context, scope, listLoadingState, batchListState) },
                    enabled = !listLoading
                ) {
                    Text("加载可领取批次")
                }
                Text("批次数量: ${batchList.size}", Modifier.padding(8.dp), color = Color.Gray)
                if (batchList.isNotEmpty()) {
                    Text("点击批次进入打印（与 Web「去打印本批次」一致）", Modifier.padding(top = 8.dp), fontSize = 13.sp, color = Color.Gray)
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        itemsIndexed(batchList) { _, item -> oneOrderOneGoodsPrintDetailContent(item, onBatchSelected = { selectedPickBatch = it }) }
                    }
                }
            }
        } else {
            OneOrderOneGoodsPrintDetailContent(padding, selectedPickBatch, detailLoading, detailList, { loadDetailOnly(scope, selectedPickBatchState, detailListState) })
        }
    }
}
