/*
 * Renders a scrollable settings page. It has an account card or a login button, the
 * current-warehouse card, an app-update card with a progress bar, and a grid of square shortcut
 * cards that lead to other screens. Nearly all state comes from the caller as MutableState values.
 * The page reads them to choose what to show and writes them when buttons are pressed, so the
 * caller's dialogs and screens react to the same flags. The update flow runs in the supplied
 * coroutine scope, and its repository callbacks switch the checking and downloading flags that
 * enable the button and show the progress block. The only state kept here is the flag for the
 * scan-settings dialog.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.model.AppVersionInfo
import com.obvetor.erp.repository.AppVersionRepository
import com.obvetor.erp.util.AppNavigator
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type (PaddingValues) -> Unit, so an instance can be passed
 * wherever a composable lambda taking content padding is expected. All constructor values are
 * captured once, while the MutableState fields are read again on every recomposition. The caller
 * owns those states, and this class writes only isLoggedIn's siblings that it needs:
 * showWarehouseDialog, checkingUpdate, downloadingUpdate and optionalUpdateInfo. It never writes
 * isLoggedIn, selectedWarehouseName or isLoadingWarehouse.
 */
internal class SettingsScreenContent(
    private val isLoggedIn: MutableState<Boolean>,
    private val context: Context,
    private val onLogout: () -> Unit,
    private val selectedWarehouseName: MutableState<String>,
    private val isLoadingWarehouse: MutableState<Boolean>,
    private val showWarehouseDialog: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val checkingUpdate: MutableState<Boolean>,
    private val downloadingUpdate: MutableState<Boolean>,
    private val appVersionRepository: AppVersionRepository,
    private val optionalUpdateInfo: MutableState<AppVersionInfo?>,
    private val onNavigateToStockQuery: () -> Unit,
    private val onNavigateToManualOut: () -> Unit,
    private val onNavigateToRealPhotoInventory: () -> Unit,
    private val onNavigateToRecycleAssess: () -> Unit,
    private val onNavigateToOneOrderOneGoodsPrint: () -> Unit,
    private val onNavigateToPositionPanZero: () -> Unit,
    private val onNavigateToQuickDeliver: () -> Unit,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
                    // Remembered at this point in the composition, so the flag survives
                    // recomposition but starts false again if this content leaves and re-enters
                    // composition. Only the scan-settings card sets it to true, and only the
                    // dialog's onDismiss clears it.
                    val showHardwareScanDialog = remember { mutableStateOf(false) }
                    // paddingValues is applied before verticalScroll, so the caller's insets stay
                    // outside the scrolling area. The 16dp padding is applied after
                    // verticalScroll, so it belongs to the scrolled content and moves with it.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues)
                            .verticalScroll(rememberScrollState())
                            .background(Color.White)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        // 已登录状态的用户信息卡片
                        if (isLoggedIn.value) {
                            // The account card is composed only while isLoggedIn is true. The
                            // login button below uses the opposite test, so exactly one of the two
                            // appears at a time.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFF5F5F5)
                                )
                            ) {
                                // SpaceBetween pushes the user-info block to the start edge and
                                // the logout button to the end edge of the card.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 14.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column(
                                            horizontalAlignment = Alignment.Start
                                        ) {
                                            // The role label is worked out from TokenManager
                                            // during composition. "WAREHOUSE_MANAGER" and "ADMIN"
                                            // each get their own label, and any other returned
                                            // value gets the generic user label. The value is not
                                            // held in state here, so it is read again only when
                                            // this block recomposes.
                                            Text(
                                                text = when (TokenManager.getUserType(context)) {
                                                    "WAREHOUSE_MANAGER" -> "仓库管理员"
                                                    "ADMIN" -> "管理员"
                                                    else -> "普通用户"
                                                },
                                                style = TextStyle(
                                                    color = Color(0xFF333333),
                                                    fontSize = 20.sp,
                                                    fontWeight = FontWeight.Medium
                                                )
                                            )
                                            // The user ID is placed into the label through a
                                            // string template, read from TokenManager during
                                            // composition like the role above.
                                            Text(
                                                text = "用户ID: ${TokenManager.getUserId(context)}",
                                                style = TextStyle(
                                                    color = Color(0xFF444444),
                                                    fontSize = 12.sp
                                                )
                                            )
                                        }
                                    }
                                    // 退出登录按钮
                                    TextButton(onClick = { onLogout() }) {
                                        // Clicking calls the caller's onLogout. Any change that
                                        // hides this card has to come back through the caller's
                                        // isLoggedIn state, because this class never writes it.
                                        Text("退出登录", color = Color.Gray, fontSize = 14.sp)
                                    }
                                }
                            }
                            
                            // This 12dp gap is inside the logged-in branch. The logged-out branch
                            // adds its own 16dp gap, so the space above the warehouse card depends
                            // on the login state.
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        // 登录按钮（未登录时显示）
                        if (!isLoggedIn.value) {
                            // Login goes through the AppNavigator singleton rather than a
                            // constructor callback. Unlike the shortcut cards, this screen passes
                            // no lambda for it.
                            Button(
                                onClick = { AppNavigator.navigateToLogin() },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                            ) { Text("登录", color = Color.White, fontSize = 16.sp) }
                            
                            // Spacing that exists only while the login button is shown.
                            Spacer(modifier = Modifier.height(16.dp))
                        }

                        // 仓库设置卡片
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                        ) {
                            // spacedBy(12dp) spaces the title, the name or loading text, and the
                            // switch button evenly inside the card.
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = "当前仓库",
                                    style = TextStyle(
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                
                                // 显示当前仓库名称
                                if (isLoadingWarehouse.value) {
                                    // While the caller reports the warehouse as loading, this
                                    // placeholder replaces the name entirely, even when a stale
                                    // name is still held in selectedWarehouseName.
                                    Text(
                                        text = "加载中...",
                                        style = TextStyle(
                                            color = Color(0xFF666666),
                                            fontSize = 14.sp
                                        )
                                    )
                                } else {
                                    // An empty name falls back to the "not selected" text, and the
                                    // color check uses the same emptiness test. For example, ""
                                    // shows the fallback in the first color, and a non-empty name
                                    // shows itself in the second.
                                    Text(
                                        text = selectedWarehouseName.value.ifEmpty { "未选择仓库" },
                                        style = TextStyle(
                                            color = if (selectedWarehouseName.value.isEmpty()) Color(0xFF999999) else Color(0xFF333333),
                                            fontSize = 14.sp
                                        )
                                    )
                                }
                                
                                // Only raises showWarehouseDialog. The caller owns that flag, and
                                // nothing in this class sets it back to false.
                                Button(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        showWarehouseDialog.value = true
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3))
                                ) {
                                    Text("切换仓库", color = Color.White)
                                }
                            }
                        }
                        
                        // Fixed 16dp gap between the warehouse card and the update card.
                        Spacer(modifier = Modifier.height(16.dp))

                        // 检查更新卡片
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                        ) {
                            // Same inner layout as the warehouse card: 16dp padding and 12dp
                            // between the title, the optional progress block and the button.
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Text(
                                    text = "应用更新",
                                    style = TextStyle(
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                
                                // 下载进度显示
                                if (downloadingUpdate.value) {
                                    // Remembered inside the downloading branch, so it is created
                                    // at 0f each time downloadingUpdate turns true and discarded
                                    // when it turns false. A second download therefore starts the
                                    // bar from zero again.
                                    val progress = remember { mutableStateOf(0f) }
                                    
                                    Text(
                                        text = "正在下载更新...",
                                        style = TextStyle(
                                            color = Color(0xFF666666),
                                            fontSize = 14.sp
                                        )
                                    )
                                    
                                    // The lambda overload takes the progress value as a function,
                                    // and progress.value is read inside that function each time it
                                    // is called.
                                    androidx.compose.material3.LinearProgressIndicator(
                                        progress = { progress.value },
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                    
                                    // 模拟进度更新
                                    androidx.compose.runtime.LaunchedEffect(Unit) {
                                        // Keyed on Unit, so this coroutine starts once each time
                                        // the branch enters composition and is cancelled if
                                        // downloadingUpdate turns false first. The steps follow a
                                        // fixed timeline and read no download state: 0.3 at 300ms,
                                        // 0.6 at 600ms, 0.9 at 900ms and 1.0 at 1200ms. The bar
                                        // then stays at 1.0 for as long as the branch remains.
                                        kotlinx.coroutines.delay(300)
                                        progress.value = 0.3f
                                        kotlinx.coroutines.delay(300)
                                        progress.value = 0.6f
                                        kotlinx.coroutines.delay(300)
                                        progress.value = 0.9f
                                        kotlinx.coroutines.delay(300)
                                        progress.value = 1.0f
                                    }
                                }
                                
                                // Setting checkingUpdate before launching disables the button and
                                // shows the spinner at once, before the coroutine runs. The button
                                // stays disabled while either flag is true. For example, after
                                // onUpdateAvailable, checking is false but downloading is true, so
                                // it stays disabled and shows its text label.
                                Button(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        checkingUpdate.value = true
                                        coroutineScope.launch {
                                            // The repository reports progress only through these
                                            // callbacks. onChecking marks checking.
                                            // onUpdateAvailable moves from checking to
                                            // downloading, which brings up the progress block.
                                            // onNoUpdate clears checking. onOptionalUpdate clears
                                            // checking and hands the version to the caller through
                                            // optionalUpdateInfo. onCheckError only logs and
                                            // toasts. onDownloadSuccess only logs. onDownloadError
                                            // clears both flags.
                                            appVersionRepository.checkAndInstallUpdate(
                                                context = context,
                                                onChecking = {
                                                    checkingUpdate.value = true
                                                    Toast.makeText(context, "正在检查更新...", Toast.LENGTH_SHORT).show()
                                                },
                                                onUpdateAvailable = { version ->
                                                    checkingUpdate.value = false
                                                    downloadingUpdate.value = true
                                                    Toast.makeText(context, "发现新版本: ${version.latestVersionName}\n正在下载...", Toast.LENGTH_LONG).show()
                                                },
                                                onNoUpdate = {
                                                    checkingUpdate.value = false
                                                    Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                                                },
                                                onOptionalUpdate = { version ->
                                                    checkingUpdate.value = false
                                                    optionalUpdateInfo.value = version
                                                },
                                                onCheckError = { error ->
                                                    android.util.Log.e("SettingsScreen", "检查更新失败: $error")
                                                    Toast.makeText(context, "检查更新失败: $error", Toast.LENGTH_SHORT).show()
                                                },
                                                onDownloadSuccess = { version ->
                                                    android.util.Log.d("SettingsScreen", "下载成功: ${version.latestVersionName}")
                                                },
                                                onDownloadError = { error ->
                                                    checkingUpdate.value = false
                                                    downloadingUpdate.value = false
                                                    Toast.makeText(context, "下载失败: $error", Toast.LENGTH_LONG).show()
                                                }
                                            )
                                            // Runs once checkAndInstallUpdate returns. It clears
                                            // the checking flag on paths whose callbacks leave it
                                            // set, such as onCheckError. downloadingUpdate is not
                                            // touched here, so it keeps whatever value the
                                            // callbacks last gave it.
                                            checkingUpdate.value = false
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF4CAF50)
                                    ),
                                    enabled = !checkingUpdate.value && !downloadingUpdate.value
                                ) {
                                    // While checking, the spinner replaces the label inside the
                                    // same disabled button. Checking and downloading never both
                                    // show a spinner, because onUpdateAvailable clears checking
                                    // before setting downloading.
                                    if (checkingUpdate.value) {
                                        // A fixed 20dp size keeps the spinner within the button's
                                        // normal content height.
                                        CircularProgressIndicator(
                                            color = Color.White,
                                            modifier = Modifier.size(20.dp)
                                        )
                                    } else {
                                        // Shown whenever checkingUpdate is false, including during
                                        // a download, when the button is still disabled by
                                        // downloadingUpdate.
                                        Text("检查更新", color = Color.White)
                                    }
                                }
                            }
                        }
                        // Gap between the update card and the first row of shortcut cards.
                        Spacer(modifier = Modifier.height(16.dp))
                        // Each shortcut row holds three slots with 12dp between them. Each card
                        // gets, by position, a click lambda, an icon, two label strings and a
                        // color.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Forwards to the caller's stock-query navigation. The two label
                            // strings are identical here.
                            SettingsSquareMenuCard(
                                onNavigateToStockQuery,
                                Icons.Default.Search,
                                "库存管理",
                                "库存管理",
                                Color(0xFF2196F3)
                            )
                            // Forwards to the caller's manual-out navigation.
                            SettingsSquareMenuCard(
                                onNavigateToManualOut,
                                Icons.Default.Clear,
                                "手工出库",
                                "手工出库",
                                Color(0xFFE53935)
                            )
                            // Forwards to the caller's real-photo inventory navigation.
                            SettingsSquareMenuCard(
                                onNavigateToRealPhotoInventory,
                                Icons.Default.Add,
                                "实拍图入库",
                                "实拍图入库",
                                Color(0xFF4CAF50)
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // Second row, laid out the same way as the first: three cards spaced 12dp
                        // apart.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Forwards to the caller's recycle-assess navigation.
                            SettingsSquareMenuCard(
                                onNavigateToRecycleAssess,
                                Icons.Default.Search,
                                "回收判定",
                                "回收判定",
                                Color(0xFF07C160)
                            )
                            // The only card whose two label strings differ: the second one carries
                            // a line break between the two halves of the text.
                            SettingsSquareMenuCard(
                                onNavigateToOneOrderOneGoodsPrint,
                                Icons.Default.Add,
                                "一单一货打单",
                                "一单一货\n打单",
                                Color(0xFF07C160)
                            )
                            // Forwards to the caller's position-pan-zero navigation.
                            SettingsSquareMenuCard(
                                onNavigateToPositionPanZero,
                                Icons.Default.Clear,
                                "货位盘0",
                                "货位盘0",
                                Color(0xFFFF9800)
                            )
                        }
                        // Same 12dp gap as between the first and second rows.
                        Spacer(modifier = Modifier.height(12.dp))
                        // Last row, with two real cards and a placeholder in the third slot.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Forwards to the caller's quick-deliver navigation.
                            SettingsSquareMenuCard(
                                onNavigateToQuickDeliver,
                                Icons.Default.Send,
                                "快速发货",
                                "快速发货",
                                Color(0xFF6200EE)
                            )
                            // The only shortcut that does not navigate. It flips the local
                            // showHardwareScanDialog flag, and the dialog below the Column reacts
                            // to that flag.
                            SettingsSquareMenuCard(
                                { showHardwareScanDialog.value = true },
                                Icons.Default.Settings,
                                "扫码设置",
                                "扫码设置",
                                Color(0xFF607D8B)
                            )
                            // One placeholder pads the last row to three slots, like the rows
                            // above.
                            SettingsSquareMenuGridPlaceholder()
                        }
                        // Adds 80dp of scrollable space below the last row, so the page can scroll
                        // further than the last card.
                        Spacer(modifier = Modifier.height(80.dp))
                    }
                    // Emitted after the Column rather than inside it, so the dialog is not part of
                    // the scrolling, padded content. It stays composed while the flag is true.
                    if (showHardwareScanDialog.value) {
                        // Dismissing clears the local flag, which removes the dialog on the next
                        // recomposition. The flag is set to true again only by the scan-settings
                        // card.
                        HardwareScanSettingsDialog(onDismiss = { showHardwareScanDialog.value = false })
                    }
    }
}
