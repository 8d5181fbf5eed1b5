package com.obvetor.erp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.obvetor.erp.util.HardwareScanIntentParser
import com.obvetor.erp.util.HardwareScanManager
import com.obvetor.erp.util.HardwareScanPreferences
import com.obvetor.erp.util.InventoryCache
import com.obvetor.erp.util.TokenManager

class MainActivity : ComponentActivity() {

    private var pdaScanReceiver: BroadcastReceiver? = null

    /** Activity 侧统一兜底：终端扫码瞬间拦截返回回调，避免页面返回。 */
    private val pdaSafeBackPressedGate = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (HardwareScanManager.shouldBlockHardwareBackForPda()) {
                return
            }
            // 不拦截正常返回：临时关闭拦截并转发给 dispatcher 中的其他回调处理。
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }

    private fun ensurePdaBackGuardsOnTop() {
        val activity = this
        // Posted so it runs after content and its back callbacks are set up. The type check stops
        // the window callback being wrapped again on every onResume.
        window.decorView.post {
            if (window.callback !is PdaSafeBackWindowCallback) {
                window.callback = PdaSafeBackWindowCallback(window.callback)
            }
            // 把兜底回调移动到 dispatcher 队尾，尽可能成为实际生效回调。
            pdaSafeBackPressedGate.remove()
            activity.onBackPressedDispatcher.addCallback(activity, pdaSafeBackPressedGate)
        }
    }

    private fun unregisterPdaScanReceiver() {
        pdaScanReceiver?.let {
            // Unregistering a receiver that is not registered throws. That is ignored, and the
            // field is cleared either way.
            try {
                unregisterReceiver(it)
            } catch (_: Exception) {
            }
            pdaScanReceiver = null
        }
    }

    private fun refreshPdaReceiver() {
        unregisterPdaScanReceiver()
        val cfg = HardwareScanPreferences.read(this)
        // An IntentFilter with no actions would match nothing, so no receiver is registered at
        // all.
        if (!cfg.enabled || cfg.actions.isEmpty()) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val i = intent ?: return
                // Settings are read again on every broadcast. Turning scanning off or dropping an
                // action takes effect even before the receiver is re-registered.
                val c = HardwareScanPreferences.read(this@MainActivity)
                if (!c.enabled) return
                val action = i.action ?: return
                if (action !in c.actions) return
                val code = HardwareScanIntentParser.extract(i, c.extraKey)
                if (!code.isNullOrBlank()) {
                    HardwareScanManager.dispatchFromPdaBroadcast(code)
                }
            }
        }
        pdaScanReceiver = r
        val filter = IntentFilter()
        cfg.actions.forEach { filter.addAction(it) }
        // From Android 13, runtime receivers must declare an export flag. Scanner broadcasts come
        // from another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(r, filter)
        }
    }

    override fun onResume() {
        super.onResume()
        // Lets a settings change re-register the receiver while this screen is active. The hook is
        // cleared in onPause.
        HardwareScanManager.Registration.refreshReceiver = { refreshPdaReceiver() }
        refreshPdaReceiver()
        ensurePdaBackGuardsOnTop()
    }

    override fun onPause() {
        HardwareScanManager.Registration.refreshReceiver = null
        // The receiver exists only between onResume and onPause, so scans are not handled in the
        // background.
        unregisterPdaScanReceiver()
        super.onPause()
    }

    /**
     * 工作页处理扫码时抢占返回键：
     * - 先在 Activity 层拦截，确保优先于 Navigation/返回栈处理；
     * - 返回 true 表示事件已消费，不再继续传递给系统默认行为。
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // Both the down and the up event are consumed. Default back handling never sees half of a
        // key press.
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
        super.onCreate(savedInstanceState)
        
        // 初始化 TokenManager 与 InventoryCache
        try {
            // A failed init is only logged, and the UI is still set up afterwards.
            TokenManager.init(this)
            InventoryCache.init(this)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "初始化失败: ${e.message}", e)
        }
        
        enableEdgeToEdge()
        setContent {
            MainScreen()
        }
        ensurePdaBackGuardsOnTop()
    }
}
