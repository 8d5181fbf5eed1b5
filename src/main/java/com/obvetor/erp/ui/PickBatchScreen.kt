package com.obvetor.erp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.model.PickBatchDetailItem
import com.obvetor.erp.model.PickBatchItem
import com.obvetor.erp.repository.PrintLogicRepository
import com.obvetor.erp.util.TokenManager
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.launch

/**
 * 拣货：默认仓库的拣集列表 → 点开一个拣集看商品；扫码或输入商品码设为待打印，未拣的行可标记已拣。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickBatchScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { PrintLogicRepository() }
    val warehouseId = TokenManager.getWarehouseId()
    var batches by remember { mutableStateOf<List<PickBatchItem>>(emptyList()) }
    var openBatch by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf<List<PickBatchDetailItem>>(emptyList()) }
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    fun reloadDetails() {
        val batch = openBatch ?: return
        scope.launch {
            loading = true
            details = repository.pickBatchDetail(batch)
            loading = false
        }
    }

    fun submitCode(raw: String) {
        val c = raw.trim()
        code = ""
        if (c.isEmpty() || openBatch == null) return
        scope.launch {
            val (_, msg) = repository.scanSetWaitPrint(c, warehouseId, openBatch)
            message = msg
            TtsHelper.speak(msg)
            reloadDetails()
        }
    }

    LaunchedEffect(Unit) { TtsHelper.init(context) }
    LaunchedEffect(openBatch) {
        if (openBatch == null && warehouseId != null) {
            loading = true
            batches = repository.pickBatchList(warehouseId).records
            loading = false
        } else {
            reloadDetails()
        }
    }
    BackHandler(enabled = openBatch != null) { openBatch = null; message = null }
    HardwareScanListener { submitCode(it) }

    Scaffold(
        modifier = pdaSafeScreenRoot(Modifier.fillMaxSize()),
        containerColor = Color.White,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(openBatch?.let { "拣集 $it" } ?: "拣货", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    if (openBatch != null) {
                        IconButton(onClick = { openBatch = null; message = null }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (warehouseId == null) {
                Text("请先在设置中选择默认仓库", color = Color(0xFFE53935), fontSize = 14.sp)
            }
            if (loading) Text("加载中…", color = Color.Gray, fontSize = 13.sp)
            if (openBatch == null) {
                if (!loading && warehouseId != null && batches.isEmpty()) Text("暂无拣集", color = Color.Gray)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(batches) { batch ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { batch.pickBatch?.let { openBatch = it } },
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Text(batch.pickBatch ?: "-", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                                Text(batch.createPickBatchTime.orEmpty(), fontSize = 12.sp, color = Color.Gray)
                                Text(
                                    "共${batch.pickCount} 待拣${batch.waitPickCount} 已拣${batch.pickSuccessCount} " +
                                        "待打印${batch.waitPrintCount} 已发送${batch.sendToPrintCount} 已打印${batch.printedCount}",
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            } else {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = stripPdaTypingControlChars(it) },
                    label = { Text("扫描或输入商品码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submitCode(code) }),
                    modifier = pdaSafeScanFieldPreview(Modifier.fillMaxWidth())
                )
                message?.let { Text(it, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1565C0)) }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(details) { item ->
                        PickDetailCard(item) {
                            val id = item.id ?: return@PickDetailCard
                            scope.launch {
                                if (!repository.updatePickStatus(id, "PICK_STATUS_PICK_SUCCESS")) {
                                    message = "标记失败"
                                }
                                reloadDetails()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PickDetailCard(item: PickBatchDetailItem, onMarkPicked: () -> Unit) {
    val statusColor = item.pickStatusColor?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
        ?: Color.Gray
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.goodsName ?: "-", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text("货位 ${item.position ?: "-"}  商品码 ${item.goodsSn ?: "-"}", fontSize = 13.sp)
                item.author?.let { Text(it, fontSize = 12.sp, color = Color.Gray) }
                Text(item.pickStatusDesc ?: item.pickStatus.orEmpty(), fontSize = 13.sp, color = statusColor)
            }
            if (!item.isPicked) TextButton(onClick = onMarkPicked) { Text("标记已拣") }
        }
    }
}
