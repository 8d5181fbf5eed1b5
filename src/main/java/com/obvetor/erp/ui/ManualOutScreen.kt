package com.obvetor.erp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvetor.erp.viewmodel.ManualOutViewModel

/**
 * 手工出库：扫库位、扫 ISBN 生成出库列表（同 ISBN+库位 数量+1），可改数量、删除、清空，提交出库。
 * 仓库取设置中的默认仓库（ManualOutViewModel 在提交时检查）。页面与入库共用 LocationIsbnScanScreen。
 */
@Composable
fun ManualOutScreen(onNavigateBack: () -> Unit) {
    val viewModel: ManualOutViewModel = viewModel()
    val inventoryList by viewModel.inventoryList.collectAsState()
    LocationIsbnScanScreen(
        title = "手工出库",
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        location = remember { mutableStateOf("") },
        inventoryList = inventoryList,
        isLoading = viewModel.isLoading.collectAsState(),
        onScan = viewModel::scanBarcode,
        itemRow = { item ->
            InventoryItemRow(
                item = item,
                onQuantityChange = { viewModel.updateQuantity(item.isbn, it, item.location) },
                onRemove = { viewModel.removeItem(item.isbn, item.location) }
            )
        },
        onClear = viewModel::clearAll,
        onSubmit = viewModel::submitOutWarehouse,
        submitContent = { isLoading ->
            if (isLoading.value) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("提交出库")
            }
        }
    )
}
