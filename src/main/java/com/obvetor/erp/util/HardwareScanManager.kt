/*
 * Central relay for PDA hardware-scan broadcasts: dispatchFromPdaBroadcast cleans each code and
 * emits it on events, which feature screens collect. It also keeps process-wide flags, set by
 * screens as they open and close, that suppress scans while the camera overlay is up and tell the
 * back-key handling when to swallow hardware back presses.
 */
package com.obvetor.erp.util

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 硬件 PDA 广播扫码统一派发：业务模块订阅 [events] 获取扫码结果。
 */
object HardwareScanManager {

    object Registration {
        /** 配置变更时调用的回调 */
        var refreshReceiver: (() -> Unit)? = null

        /** 硬件扫码配置变更后调用，通知已注册的回调 */
        fun notifyConfigChanged() {
            refreshReceiver?.invoke()
        }
    }

    /**
     * There is no replay, so codes emitted with no collector are lost, and tryEmit drops a code
     * when 16 are already buffered for a slow collector.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /** 相机全屏扫码覆盖层打开时抑制硬件事件 */
    private val cameraOverlayOpen = AtomicBoolean(false)

    /**
     * 「一单一货详情」页挂载时为 true。
     */
    private val oneOrderOneGoodsPrintDetailActive = AtomicBoolean(false)

    /**
     * ERP 根层全屏覆盖打开时为 true，用于抑制硬件返回键。
     */
    private val erpFullscreenOverlayActive = AtomicBoolean(false)

    fun setOneOrderOneGoodsPrintDetailActive(active: Boolean) {
        oneOrderOneGoodsPrintDetailActive.set(active)
    }

    fun isOneOrderOneGoodsPrintDetailActive(): Boolean = oneOrderOneGoodsPrintDetailActive.get()

    fun setErpFullscreenOverlayActive(active: Boolean) {
        erpFullscreenOverlayActive.set(active)
    }

    /** 一单一货详情或全屏覆盖打开时，应拦截硬件返回键 */
    fun shouldBlockHardwareBackForPda(): Boolean =
        oneOrderOneGoodsPrintDetailActive.get() || erpFullscreenOverlayActive.get()

    fun setCameraScanOverlayOpen(open: Boolean) {
        cameraOverlayOpen.set(open)
    }

    /** 派发 PDA 广播收到的串码：去除换行和首尾空白，空串不派发 */
    fun dispatchFromPdaBroadcast(raw: String) {
        if (cameraOverlayOpen.get()) return
        // For example, " AB12\r\n" becomes "AB12".
        val code = raw.replace("\r", "").replace("\n", "").trim()
        if (code.isBlank()) return
        _events.tryEmit(code)
    }
}
