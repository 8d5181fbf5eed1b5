package com.obvetor.erp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.obvetor.erp.model.AppVersionInfo
import com.obvetor.erp.model.Warehouse
import com.obvetor.erp.repository.AppVersionRepository
import com.obvetor.erp.repository.WarehouseRepository
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.launch

/**
 * 设置页面
 */
@Composable
fun SettingsScreen(
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    onNavigateToStockQuery: () -> Unit = {},
    onNavigateToManualOut: () -> Unit = {},
    onNavigateToRealPhotoInventory: () -> Unit = {},
    onNavigateToRecycleAssess: () -> Unit = {},
    onNavigateToOneOrderOneGoodsPrint: () -> Unit = {},
    onNavigateToPositionPanZero: () -> Unit = {},
    onNavigateToQuickDeliver: () -> Unit = {},
) {
    var showWarehouseDialog by remember { mutableStateOf(false) }
    // Owned here but changed only by the dialog through onLoadingChange, so the flag survives
    // recomposition of the dialog.
    var isLoadingWarehouse by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val warehouseRepository = remember { WarehouseRepository() }
    val appVersionRepository = remember { AppVersionRepository() }
    var checkingUpdate by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate, so downloadUpdate can set the flag
    // itself.
    val downloadingUpdate = remember { mutableStateOf(false) }
    var optionalUpdateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    // Both warehouse fields start from TokenManager, and the selection callback updates them, so
    // the screen shows the new default without reading TokenManager again.
    var selectedWarehouseId by remember { mutableStateOf(TokenManager.warehouseId) }
    var selectedWarehouseName by remember { mutableStateOf(TokenManager.warehouseName) }
    var isLoggedIn by remember { mutableStateOf(TokenManager.isLoggedIn()) }
    // Runs once after the first composition and reads the login state again, so a change made
    // between building the initial state and this effect still shows.
    LaunchedEffect(Unit) { isLoggedIn = TokenManager.isLoggedIn() }
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text("设置") }, navigationIcon = { SettingsScreenNavigationIcon(onNavigateBack) }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White, navigationIconContentColor = Color.Black, titleContentColor = Color.Black)) }, content = { padding ->
        SettingsScreenContent(padding, isLoggedIn, context, onLogout, selectedWarehouseName, isLoadingWarehouse, showWarehouseDialog, coroutineScope, checkingUpdate, downloadingUpdate, appVersionRepository, optionalUpdateInfo, onNavigateToStockQuery, onNavigateToManualOut, onNavigateToRealPhotoInventory, onNavigateToRecycleAssess, onNavigateToOneOrderOneGoodsPrint, onNavigateToPositionPanZero, onNavigateToQuickDeliver)
    })
    // The update prompt is cleared before the download starts, so it does not show again during
    // the download. The download runs in the screen's scope and is cancelled if the screen leaves
    // composition.
    optionalUpdateInfo?.let { info ->
        AlertDialog(onDismissRequest = { optionalUpdateInfo = null }, title = { Text("发现新版本") }, text = { Text(text = "服务端: v${info.latestVersionName.trim()}\n本地: v3.1", fontSize = 14.sp) }, confirmButton = { TextButton(onClick = { optionalUpdateInfo = null; coroutineScope.launch { downloadUpdate(context, info, downloadingUpdate) } }) { Text("立即更新") } }, dismissButton = { TextButton(onClick = { optionalUpdateInfo = null }) { Text("稍后") } })
    }
    // The choice is saved to TokenManager before the local state changes and the dialog closes, so
    // the stored default and the shown name always match.
    if (showWarehouseDialog) { WarehouseSelectionDialog(onDismiss = { showWarehouseDialog = false }, onWarehouseSelected = { warehouseId, warehouseName -> TokenManager.saveWarehouseId(warehouseId, warehouseName); selectedWarehouseId = warehouseId; selectedWarehouseName = warehouseName; showWarehouseDialog = false; android.widget.Toast.makeText(context, "已设置默认仓库: $warehouseName", android.widget.Toast.LENGTH_SHORT).show() }, isLoading = isLoadingWarehouse, onLoadingChange = { isLoadingWarehouse = it }, warehouseRepository = warehouseRepository, coroutineScope = coroutineScope) }
}

/** 设置/我的 操作九宫格同尺寸卡片：宽=列宽, 高=宽, 浅灰底+图标+文字 */
@Composable
private fun RowScope.SettingsSquareMenuCard(
    onClick: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    label: String,
    tint: Color
) {
    val settingsAllBtnBgColor = Color(0xFFF5F5F5)
    // weight(1f) gives each card an equal share of the row width, and aspectRatio(1f) makes the
    // height equal to that width. For example, three cards in a 330dp row are each 110×110dp.
    Card(
        modifier = Modifier
            .weight(1f)
            .aspectRatio(1f)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = settingsAllBtnBgColor)
    ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(28.dp), tint = tint)
                Spacer(modifier = Modifier.height(6.dp))
                // Two lines at 14sp give a label block of at most 28sp. Longer labels are cut off
                // so that they fit inside the square.
                Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2, color = Color.Black)
            }
    }
}

/** 九宫格占位空位 */
@Composable
private fun RowScope.SettingsSquareMenuGridPlaceholder() {
    // Uses the same weight and ratio as a card, so in a short row, such as two cards and one
    // placeholder, the cards stay the same size as in full rows.
    Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
}

/**
 * 仓库选择对话框
 */
@Composable
fun WarehouseSelectionDialog(
    onDismiss: () -> Unit,
    onWarehouseSelected: (Int, String) -> Unit,
    isLoading: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    warehouseRepository: WarehouseRepository,
    coroutineScope: kotlinx.coroutines.CoroutineScope
) {
    
    var warehouses by remember { mutableStateOf<List<Warehouse>>(emptyList()) }
    val context = androidx.compose.ui.platform.LocalContext.current
    
    // 获取仓库列表
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Runs each time the dialog enters composition, so reopening the dialog fetches the list
        // again.
        onLoadingChange(true)
        try {
            warehouses = warehouseRepository.getWarehouseList()
            // An empty list keeps the dialog open with nothing to pick, and only the toast
            // explains why.
            if (warehouses.isEmpty()) {
                android.widget.Toast.makeText(context, "暂无仓库数据", android.widget.Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            android.widget.Toast.makeText(context, "获取仓库列表失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        } finally {
            // Clears the loading flag on success, on failure and on cancellation, so the caller's
            // flag never stays set.
            onLoadingChange(false)
        }
    }
    
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
        ) {
            WarehouseSelectionDialogContent(isLoading, onWarehouseSelected, onDismiss, warehouses)
        }
    }
}
