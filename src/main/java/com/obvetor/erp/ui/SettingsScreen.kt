/*
 * Builds the settings screen and the dialogs it opens. The top composable creates every piece of
 * screen state as a remembered MutableState and passes it down to the content builder, the dialogs
 * and the update download helper. The warehouse dialog loads its list through the repository and
 * reports loading back through a callback. A pick is saved to TokenManager and also written into
 * the screen's own state. The optional-update dialog appears whenever an AppVersionInfo is stored.
 * The square card helpers give every grid cell equal weight and a 1:1 aspect ratio, so cells and
 * placeholders line up.
 */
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.obvetor.erp.util.AppUpdateInstaller
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.launch

/**
 * 设置页面
 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // These flags are created once per screen instance and handed to the content and dialogs, so
    // every writer and reader shares the same state objects.
    val showWarehouseDialog = remember { mutableStateOf(false) }
    val isLoadingWarehouse = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val warehouseRepository = remember { WarehouseRepository() }
    val appVersionRepository = remember { AppVersionRepository() }
    val checkingUpdate = remember { mutableStateOf(false) }
    val downloadingUpdate = remember { mutableStateOf(false) }
    val optionalUpdateInfo = remember { mutableStateOf<AppVersionInfo?>(null) }
    // The initial warehouse id and name are read from TokenManager only at first composition,
    // because remember skips later reads; after that, only the selection callback below updates
    // them.
    var selectedWarehouseId by remember { mutableStateOf(TokenManager.getWarehouseId()) }
    val selectedWarehouseName = remember { mutableStateOf(TokenManager.getWarehouseName().orEmpty()) }
    val isLoggedIn = remember { mutableStateOf(TokenManager.isLoggedIn()) }
    // Keyed on Unit, this re-reads the login state once after first composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { isLoggedIn.value = TokenManager.isLoggedIn() }
    // SettingsScreenContent returns a function that takes the Scaffold padding, so it is built
    // with the shared state and then called with padding.
    Scaffold(topBar = { CenterAlignedTopAppBar(title = { Text("设置") }, navigationIcon = { SettingsScreenNavigationIcon(onNavigateBack) }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White, navigationIconContentColor = Color.Black, titleContentColor = Color.Black)) }, content = { padding ->
        SettingsScreenContent(isLoggedIn, context, onLogout, selectedWarehouseName, isLoadingWarehouse, showWarehouseDialog, coroutineScope, checkingUpdate, downloadingUpdate, appVersionRepository, optionalUpdateInfo, onNavigateToStockQuery, onNavigateToManualOut, onNavigateToRealPhotoInventory, onNavigateToRecycleAssess, onNavigateToOneOrderOneGoodsPrint, onNavigateToPositionPanZero, onNavigateToQuickDeliver)(padding)
    })
    // The dialog is shown only while an update info is stored. Every button and dismiss path sets
    // it back to null, and confirm clears it before launching the download, so the dialog closes
    // while the download runs.
    optionalUpdateInfo.value?.let { info ->
        AlertDialog(onDismissRequest = { optionalUpdateInfo.value = null }, title = { Text("发现新版本") }, text = { Text(text = "服务端: v${info.latestVersionName.trim()}\n本地: v3.1", fontSize = 14.sp) }, confirmButton = { TextButton(onClick = { optionalUpdateInfo.value = null; coroutineScope.launch { downloadUpdate(context, info, downloadingUpdate) } }) { Text("立即更新") } }, dismissButton = { TextButton(onClick = { optionalUpdateInfo.value = null }) { Text("稍后") } })
    }
    // The selection handler first persists the choice to TokenManager, then updates the displayed
    // id and name, closes the dialog and shows a confirmation toast. The dialog writes its loading
    // flag through onLoadingChange into the screen's isLoadingWarehouse.
    if (showWarehouseDialog.value) { WarehouseSelectionDialog(onDismiss = { showWarehouseDialog.value = false }, onWarehouseSelected = { warehouseId, warehouseName -> TokenManager.saveWarehouseId(warehouseId, warehouseName); selectedWarehouseId = warehouseId; selectedWarehouseName.value = warehouseName; showWarehouseDialog.value = false; android.widget.Toast.makeText(context, "已设置默认仓库: $warehouseName", android.widget.Toast.LENGTH_SHORT).show() }, isLoading = isLoadingWarehouse.value, onLoadingChange = { isLoadingWarehouse.value = it }, warehouseRepository = warehouseRepository, coroutineScope = coroutineScope) }
}

/** 顶栏返回按钮 */
@Composable
internal fun SettingsScreenNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 下载并拉起安装（可选更新点「立即更新」），期间显示下载进度 */
private suspend fun downloadUpdate(context: android.content.Context, info: AppVersionInfo, downloadingUpdate: MutableState<Boolean>) {
    // This is set to true before the download starts so the screen can show progress for the whole
    // call.
    downloadingUpdate.value = true
    // The result is checked only for failure, which shows a long toast with the exception message.
    // On success, nothing more happens here beyond what the installer itself does.
    AppUpdateInstaller.downloadAndPromptInstall(context, info.downloadUrl).onFailure { e ->
        android.widget.Toast.makeText(context, "下载失败: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    }
    // This clears the flag after the result has been handled, so it also resets after a reported
    // failure.
    downloadingUpdate.value = false
}

/** 设置/我的 操作九宫格同尺寸卡片：宽=列宽, 高=宽, 浅灰底+图标+文字 */
@Composable
internal fun RowScope.SettingsSquareMenuCard(
    onClick: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    label: String,
    tint: Color
) {
    val settingsAllBtnBgColor = Color(0xFFF5F5F5)
    // weight(1f) splits the row width equally among cards and placeholders, and aspectRatio(1f)
    // sets the height equal to that width. For example, three cells in a 300dp row are each 100dp
    // by 100dp.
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
                // The 14sp line height with at most two lines keeps long labels inside the 28dp
                // icon plus 6dp gap layout without overflowing the square.
                Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2, color = Color.Black)
            }
    }
}

/** 九宫格占位空位 */
@Composable
internal fun RowScope.SettingsSquareMenuGridPlaceholder() {
    // The placeholder takes the same weight and square shape as a card, so a partly filled last
    // row keeps its cells the same size as full rows.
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
    
    // The list is held only inside the dialog and starts empty, so nothing is listed until the
    // load finishes.
    var warehouses by remember { mutableStateOf<List<Warehouse>>(emptyList()) }
    val context = androidx.compose.ui.platform.LocalContext.current
    
    // 获取仓库列表
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // This effect runs each time the dialog enters composition. Because the screen removes the
        // dialog when it is hidden, each reopening fetches the list again.
        onLoadingChange(true)
        try {
            warehouses = warehouseRepository.getWarehouseList()
            // An empty result shows a notice toast but still replaces the list, leaving it empty.
            if (warehouses.isEmpty()) {
                android.widget.Toast.makeText(context, "暂无仓库数据", android.widget.Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // On an exception the list keeps its previous value, which is empty on first load, and
            // only a toast reports the error.
            android.widget.Toast.makeText(context, "获取仓库列表失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        } finally {
            // The finally block clears the loading flag on both success and failure, so the
            // spinner never stays on after the fetch ends.
            onLoadingChange(false)
        }
    }
    
    // A back press or tap outside calls onDismiss, the same path as the cancel button.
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

/** 仓库选择对话框内容：标题、仓库列表（点选即设为默认）、取消 */
@Composable
private fun WarehouseSelectionDialogContent(
    isLoading: Boolean,
    onWarehouseSelected: (Int, String) -> Unit,
    onDismiss: () -> Unit,
    warehouses: List<Warehouse>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("选择仓库", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        Spacer(modifier = Modifier.height(12.dp))
        // While loading, a spinner replaces the list, but the cancel button below stays available.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).size(32.dp))
        } else {
            // Limiting the height to 360dp and adding vertical scrolling lets a long warehouse
            // list scroll inside the dialog instead of growing past the screen.
            Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // Each row passes its own id and name to onWarehouseSelected. Closing the dialog
                // is left to the caller.
                warehouses.forEach { warehouse ->
                    Text(
                        text = warehouse.name,
                        fontSize = 16.sp,
                        color = Color(0xFF333333),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onWarehouseSelected(warehouse.id, warehouse.name) }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }
        // Cancel only dismisses the dialog and saves nothing.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("取消") }
    }
}
