/*
 * Hosts the app's one activity and its Compose root. While the activity is resumed, it registers a
 * broadcast receiver for the configured scanner actions and passes each non-blank code to
 * HardwareScanManager. It also swallows Back and Escape whenever
 * HardwareScanManager.shouldBlockHardwareBackForPda() is true, using three layers: key callbacks,
 * an OnBackPressedCallback and a wrapping Window.Callback. MainApp keeps a login flag in the
 * "erp_app_state" preferences and shows either LoginScreen or ERPApp. ERPApp keeps the selected
 * tab index in the same file. It shows one full-screen module in place of the tabbed Scaffold and
 * reports whether such a module is open to the scan manager.
 */
package com.obvetor.erp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.obvetor.erp.model.InventoryType
import com.obvetor.erp.ui.InventoryInScreen
import com.obvetor.erp.ui.LoginScreen
import com.obvetor.erp.ui.ManualOutScreen
import com.obvetor.erp.ui.OneOrderOneGoodsPrintScreen
import com.obvetor.erp.ui.PickBatchScreen
import com.obvetor.erp.ui.PositionPanZeroScreen
import com.obvetor.erp.ui.ProductArchiveScreen
import com.obvetor.erp.ui.QuickDeliverScreen
import com.obvetor.erp.ui.RealPhotoInventoryScreen
import com.obvetor.erp.ui.RecycleAssessScreen
import com.obvetor.erp.ui.ScanInventoryScreen
import com.obvetor.erp.ui.SettingsScreen
import com.obvetor.erp.ui.StockQueryScreen
import com.obvetor.erp.util.AppNavigator
import com.obvetor.erp.util.HardwareScanIntentParser
import com.obvetor.erp.util.HardwareScanManager
import com.obvetor.erp.util.HardwareScanPreferences
import com.obvetor.erp.util.InventoryCache
import com.obvetor.erp.util.TokenManager

/**
 * Lifecycle order matters: onCreate and onResume install the back guards, onResume registers the
 * scan receiver, and onPause unregisters it.
 */
class MainActivity : ComponentActivity() {

    /**
     * The receiver this activity currently has registered, or null; refreshPdaReceiver always
     * unregisters the old one before assigning a new one, so at most one is registered by this
     * code.
     */
    private var pdaScanReceiver: BroadcastReceiver? = null

    /** Activity 侧统一兜底：终端扫码瞬间拦截返回回调，避免页面返回。 */
    private val pdaSafeBackPressedGate = object : OnBackPressedCallback(true) {
        // While blocking, the handler returns without forwarding, so the back press is consumed.
        // Otherwise the callback disables itself before re-dispatching; without that, the
        // dispatcher would pick this same enabled callback again and recurse.
        override fun handleOnBackPressed() {
            if (HardwareScanManager.shouldBlockHardwareBackForPda()) {
                return
            }
            // 不拦截正常返回：临时关闭拦截并转发给 dispatcher 中的其他回调处理。
            isEnabled = false
            // With this callback disabled, the dispatcher runs the next enabled callback, or the
            // activity's default back behaviour if there is none; isEnabled is restored right
            // after.
            onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }

    /**
     * The work is posted to the decor view, so it runs after the current frame's setup, for
     * example after setContent has added Compose's own back callbacks. The type check wraps
     * window.callback only once, even though this runs on every onResume.
     */
    private fun ensurePdaBackGuardsOnTop() {
        window.decorView.post {
            if (window.callback !is PdaSafeBackWindowCallback) {
                window.callback = PdaSafeBackWindowCallback(window.callback)
            }
            // 把兜底回调移动到 dispatcher 队尾，尽可能成为实际生效回调。
            pdaSafeBackPressedGate.remove()
            // Registering with the activity as LifecycleOwner keeps the gate active only while the
            // activity is at least STARTED, and removes it when the activity is destroyed.
            onBackPressedDispatcher.addCallback(this, pdaSafeBackPressedGate)
        }
    }

    /**
     * Any exception from unregisterReceiver is swallowed, for example when the receiver was
     * already unregistered; the field is cleared either way.
     */
    private fun unregisterPdaScanReceiver() {
        pdaScanReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (_: Exception) {
            }
            pdaScanReceiver = null
        }
    }

    /**
     * The receiver is rebuilt from the current HardwareScanPreferences. If scanning is disabled or
     * no actions are configured, the method returns after unregistering, so none stays registered.
     */
    private fun refreshPdaReceiver() {
        unregisterPdaScanReceiver()
        val cfg = HardwareScanPreferences.read(this)
        if (!cfg.enabled || cfg.actions.isEmpty()) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val i = intent ?: return
                // Preferences are re-read on each broadcast, so disabling scanning or changing the
                // action list or extra key takes effect even before the receiver is refreshed. The
                // IntentFilter still carries the actions read at registration time.
                val c = HardwareScanPreferences.read(this@MainActivity)
                if (!c.enabled) return
                val action = i.action ?: return
                if (action !in c.actions) return
                // The code is taken from the configured extra key; null or blank results are
                // dropped and never reach the scan manager.
                val code = HardwareScanIntentParser.extract(i, c.extraKey)
                if (!code.isNullOrBlank()) {
                    HardwareScanManager.dispatchFromPdaBroadcast(code)
                }
            }
        }
        pdaScanReceiver = r
        val filter = IntentFilter()
        cfg.actions.forEach { filter.addAction(it) }
        // From API 33 the export flag is passed explicitly. RECEIVER_EXPORTED lets broadcasts sent
        // by other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(r, filter)
        }
    }

    override fun onResume() {
        super.onResume()
        // The hook is set before registering, so HardwareScanManager can ask for a re-registration
        // (for example after settings change) only while this activity is resumed.
        HardwareScanManager.Registration.refreshReceiver = { refreshPdaReceiver() }
        refreshPdaReceiver()
        // Guards are re-ensured on each resume, so the gate again becomes the last-added callback
        // after screens added their own.
        ensurePdaBackGuardsOnTop()
    }

    override fun onPause() {
        // The hook is cleared before unregistering, so a refresh request cannot register a new
        // receiver while the activity is paused.
        HardwareScanManager.Registration.refreshReceiver = null
        unregisterPdaScanReceiver()
        super.onPause()
    }

    /**
     * 工作页处理扫码时抢占返回键：
     * - 先在 Activity 层拦截，确保优先于 Navigation/返回栈处理；
     * - 返回 true 表示事件已消费，不再继续传递给系统默认行为。
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // Both key down and key up for Back and Escape return true while blocking, so neither half
        // of the press reaches the default handling that would trigger a back.
        if (HardwareScanManager.shouldBlockHardwareBackForPda()) {
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_BACK,
                android.view.KeyEvent.KEYCODE_ESCAPE -> return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent): Boolean {
        if (HardwareScanManager.shouldBlockHardwareBackForPda()) {
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_BACK,
                android.view.KeyEvent.KEYCODE_ESCAPE -> return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // TokenManager and InventoryCache are initialized before setContent, because the
        // composables below may use them; a failure is only logged and the UI still starts.
        super.onCreate(savedInstanceState)
        
        // 初始化 TokenManager 与 InventoryCache
        try {
            TokenManager.init(this)
            InventoryCache.init(this)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "初始化失败: ${e.message}", e)
        }
        
        enableEdgeToEdge()
        setContent {
            MainApp()
        }
        // Called after setContent, so the posted wrapping and re-adding happen after the Compose
        // content is installed.
        ensurePdaBackGuardsOnTop()
    }
}

/**
 * The login flag is read once from preferences and then kept in sync by three effects: forced
 * logout from AppNavigator, persisting changes, and showing queued toasts.
 */
@Composable
fun MainApp() {
    val context = LocalContext.current
    // The same preferences file also holds ERPApp's "selected_item" key.
    val prefs = remember { context.getSharedPreferences("erp_app_state", Context.MODE_PRIVATE) }
    // 登录状态的加载（先读取登录状态，再决定显示哪个界面）
    var isLoggedIn by remember { 
        mutableStateOf(
            try {
                val loggedIn = prefs.getBoolean("is_logged_in", false)
                Log.d("MainApp", "Initializing isLoggedIn from SharedPreferences: $loggedIn")
                loggedIn
            } catch (e: Exception) {
                Log.e("MainApp", "Error checking login status: ${e.message}", e)
                // If reading the flag fails, the user is treated as logged out and sees
                // LoginScreen.
                false
            }
        )
    }
    
    // 监听登录导航和 Toast 消息
    val shouldNavigateToLogin by AppNavigator.shouldNavigateToLogin.collectAsState()
    val toastMessage by AppNavigator.toastMessage.collectAsState()
    
    // Runs each time the flag changes; only a true value acts. The flag is reset first so a later
    // expiry can trigger again, then the persisted flag and the state are cleared.
    LaunchedEffect(shouldNavigateToLogin) {
        if (shouldNavigateToLogin) {
            Log.d("MainApp", "=== shouldNavigateToLogin triggered ===")
            Log.d("MainApp", "Current isLoggedIn before reset: $isLoggedIn")
            AppNavigator.resetLoginNavigation()
            // 清除持久化状态
            prefs.edit().putBoolean("is_logged_in", false).apply()
            Log.d("MainApp", "Cleared is_logged_in in SharedPreferences")
            // 确保 isLoggedIn 设置为 false，触发界面重新渲染
            isLoggedIn = false
            Log.d("MainApp", "isLoggedIn set to false, current value: $isLoggedIn")
            Log.d("MainApp", "=== shouldNavigateToLogin handling completed ===")
        }
    }
    
    // 监听 isLoggedIn 变化，保存到 SharedPreferences
    LaunchedEffect(isLoggedIn) {
        Log.d("MainApp", "=== isLoggedIn changed ===")
        Log.d("MainApp", "New isLoggedIn value: $isLoggedIn")
        val currentSaved = prefs.getBoolean("is_logged_in", false)
        Log.d("MainApp", "Current saved in SharedPreferences: $currentSaved")
        // 只有在值真正改变时才保存
        if (currentSaved != isLoggedIn) {
            prefs.edit().putBoolean("is_logged_in", isLoggedIn).apply()
            Log.d("MainApp", "Saved isLoggedIn to SharedPreferences: $isLoggedIn")
        } else {
            Log.d("MainApp", "isLoggedIn unchanged in SharedPreferences, no need to save")
        }
        Log.d("MainApp", "=== isLoggedIn change handling completed ===")
    }
    
    // clearToast runs in finally, so the message is cleared even when showing fails. The resulting
    // null value re-runs the effect, which then does nothing.
    LaunchedEffect(toastMessage) {
        toastMessage?.let { message ->
            // 在应用根级别显示 Toast 消息
            try {
                val toast = android.widget.Toast.makeText(
                    context,
                    message,
                    android.widget.Toast.LENGTH_SHORT
                )
                // Toast 显示在底部，向上偏移 100 像素
                toast.setGravity(android.view.Gravity.BOTTOM, 0, 100)
                toast.show()
            } catch (e: Exception) {
                Log.e("MainApp", "Failed to show toast: ${e.message}", e)
            } finally {
                AppNavigator.clearToast()
            }
        }
    }
    
    // The whole tree switches on this state, so logging out disposes ERPApp and its remembered
    // state.
    if (isLoggedIn) {
        ERPApp(
            onLogout = {
                Log.d("MainApp", "=== User logged out ===")
                // 清除Token
                com.obvetor.erp.util.TokenManager.clearToken()
                // 立即清除持久化状态
                prefs.edit().putBoolean("is_logged_in", false).apply()
                // 更新状态，这会触发UI重新渲染
                isLoggedIn = false
                Log.d("MainApp", "isLoggedIn set to false, token cleared")
            }
        )
    } else {
        LoginScreen({
            Log.d("MainApp", "Login success, setting isLoggedIn to true")
            // The state and the persisted flag are set together, so a restart right after login
            // still opens ERPApp.
            isLoggedIn = true
            prefs.edit().putBoolean("is_logged_in", true).apply()
        })
    }
}

/**
 * selectedItem indexes items (0..4) and picks the tab body; a stored value outside that range
 * matches no branch, so the content box stays empty and no tab is marked selected.
 */
@Composable
fun ERPApp(onLogout: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("erp_app_state", Context.MODE_PRIVATE) }
    // 使用SharedPreferences保存选中页面，应用重启后恢复到上次的状态
    var selectedItem by remember { 
        // The preference is read only once, when the state is first remembered; later writes go
        // through the effect below.
        val savedValue = prefs.getInt("selected_item", 0)
        Log.d("ERPApp", "=== ERPApp 初始化 selectedItem ===")
        Log.d("ERPApp", "savedValue from SharedPreferences: $savedValue")
        val initialValue = savedValue
        Log.d("ERPApp", "initialValue: $initialValue")
        Log.d("ERPApp", "=== ERPApp 初始化完成 ===")
        mutableStateOf(initialValue)
    }
    
    // 监听 selectedItem 变化，保存到 SharedPreferences
    LaunchedEffect(selectedItem) {
        Log.d("ERPApp", "=== selectedItem changed ===")
        Log.d("ERPApp", "New selectedItem: $selectedItem")
        val currentSaved = prefs.getInt("selected_item", 0)
        Log.d("ERPApp", "Current saved in SharedPreferences: $currentSaved")
        // 只有在值真正改变时才保存，避免不必要的写入
        if (currentSaved != selectedItem) {
            prefs.edit().putInt("selected_item", selectedItem).apply()
            Log.d("ERPApp", "Saving selectedItem to SharedPreferences: $selectedItem (was: $currentSaved)")
        } else {
            Log.d("ERPApp", "selectedItem unchanged in SharedPreferences, no need to save")
        }
        Log.d("ERPApp", "=== selectedItem change handling completed ===")
    }
    
    // 首次组合时，从SharedPreferences读取最新值
    var hasCheckedInitialState by remember { mutableStateOf(false) }
    
    // The flag is set to true before reading, so the re-run caused by that key change does
    // nothing. selectedItem changes only if the stored index differs from the one read when it was
    // remembered.
    LaunchedEffect(hasCheckedInitialState) {
        if (!hasCheckedInitialState) {
            hasCheckedInitialState = true
            val savedItem = prefs.getInt("selected_item", 0)
            Log.d("ERPApp", "=== Initial check selectedItem ===")
            Log.d("ERPApp", "savedItem from SharedPreferences: $savedItem")
            Log.d("ERPApp", "current selectedItem: $selectedItem")
            // 如果保存的值与当前值不同，则更新
            if (savedItem != selectedItem) {
                Log.d("ERPApp", "Restoring selectedItem from SharedPreferences: $savedItem (current: $selectedItem)")
                selectedItem = savedItem
            }
            Log.d("ERPApp", "=== Initial check completed, final selectedItem: $selectedItem ===")
        }
    }
    
    // 独立模块页面状态：保存在独立模块内的嵌套界面状态，确保返回时能恢复
    // 使用 rememberSaveable 确保配置变更（如旋转屏幕）和系统重建时状态不丢失
    var showStockQuery by rememberSaveable(key = "erp_show_stock_query") { mutableStateOf(false) }
    var showManualOut by rememberSaveable(key = "erp_show_manual_out") { mutableStateOf(false) }
    var showRealPhotoInventory by rememberSaveable(key = "erp_show_real_photo_inventory") { mutableStateOf(false) }
    var showRecycleAssess by rememberSaveable(key = "erp_show_recycle_assess") { mutableStateOf(false) }
    var showOneOrderOneGoodsPrint by rememberSaveable(key = "erp_show_one_order_one_goods_print") { mutableStateOf(false) }
    var showPositionPanZero by rememberSaveable(key = "erp_show_position_pan_zero") { mutableStateOf(false) }
    var showQuickDeliver by rememberSaveable(key = "erp_show_quick_deliver") { mutableStateOf(false) }
    
    // The label order must match the indices in the when block below: 0 deliver, 1 pick, 2 product
    // archive, 3 inbound, 4 mine.
    val items = listOf("发货", "拣货", "货品档案", "入库", "我的")

    // This is true when any module is open, for example after SettingsScreen sets
    // showQuickDeliver.
    val erpFullscreenOverlayShowing = showStockQuery ||
        showManualOut ||
        showRealPhotoInventory ||
        showRecycleAssess ||
        showOneOrderOneGoodsPrint ||
        showPositionPanZero ||
        showQuickDeliver

    // 告知扫码管理器当前是否显示全屏独立模块页面
    SideEffect {
        // SideEffect runs after every successful recomposition, so the scan manager always sees
        // the value from the latest composition.
        HardwareScanManager.setErpFullscreenOverlayActive(erpFullscreenOverlayShowing)
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // 订阅登录失效状态
    val shouldNavigateToLogin by AppNavigator.shouldNavigateToLogin.collectAsState()
    
    // The first true flag wins. Closing a module clears its flag and shows the Scaffold again with
    // selectedItem unchanged, so the user returns to the tab they left, normally 4.
    when {
        showStockQuery -> StockQueryScreen(onNavigateBack = { showStockQuery = false })
        showManualOut -> ManualOutScreen(onNavigateBack = { showManualOut = false })
        showRealPhotoInventory -> RealPhotoInventoryScreen(onNavigateBack = { showRealPhotoInventory = false })
        showRecycleAssess -> RecycleAssessScreen(onNavigateBack = { showRecycleAssess = false })
        showOneOrderOneGoodsPrint -> OneOrderOneGoodsPrintScreen(onNavigateBack = { showOneOrderOneGoodsPrint = false })
        showPositionPanZero -> PositionPanZeroScreen(onNavigateBack = { showPositionPanZero = false })
        showQuickDeliver -> QuickDeliverScreen(onNavigateBack = { showQuickDeliver = false })
        else -> Scaffold(
        bottomBar = {
            NavigationBar {
                // A click only updates selectedItem; persisting it is left to the selectedItem
                // effect above.
                items.forEachIndexed { index, item ->
                    NavigationBarItem(
                        icon = { },
                        label = { Text(item) },
                        selected = selectedItem == index,
                        onClick = { selectedItem = index }
                    )
                }
            }
        }
    ) { innerPadding ->
        // The tab screens sit above the navigation bar, so its Surface does not cover their bottom buttons.
        Box(Modifier.padding(innerPadding)) {
        when (selectedItem) {
            // Tab 0 reuses the scan inventory screen in OUT mode.
            0 -> {
                // 发货：出库模式的扫码页面
                ScanInventoryScreen(
                    type = InventoryType.OUT
                )
            }
            // Tab screens get no-op back callbacks, because a tab has no previous screen to return
            // to.
            1 -> PickBatchScreen(
                onNavigateBack = { }
            )
            2 -> ProductArchiveScreen(
                onNavigateBack = { }
            )
            3 -> InventoryInScreen()
            4 -> {
                // Logout is forwarded to MainApp's handler, which clears the token and the
                // persisted flag; the other callbacks open the matching full-screen module.
                SettingsScreen(
                    onNavigateBack = { },
                    onLogout = {
                        onLogout()
                    },
                    onNavigateToStockQuery = {
                        showStockQuery = true
                    },
                    onNavigateToManualOut = {
                        showManualOut = true
                    },
                    onNavigateToRealPhotoInventory = {
                        showRealPhotoInventory = true
                    },
                    onNavigateToRecycleAssess = {
                        showRecycleAssess = true
                    },
                    onNavigateToOneOrderOneGoodsPrint = {
                        showOneOrderOneGoodsPrint = true
                    },
                    onNavigateToPositionPanZero = {
                        showPositionPanZero = true
                    },
                    onNavigateToQuickDeliver = {
                        showQuickDeliver = true
                    }
                )
            }
        }
    }
    }
    }
}
