/*
 * Wraps the window's existing Window.Callback and consumes Back and Escape key events in
 * dispatchKeyEvent while HardwareScanManager.shouldBlockHardwareBackForPda() is true. Every other
 * overridden call goes unchanged to the wrapped callback. MainActivity installs it once through
 * ensurePdaBackGuardsOnTop. It sits in front of the wrapped callback, so a consumed event never
 * reaches the activity's onKeyDown, onKeyUp or back dispatcher.
 */
package com.obvetor.erp

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import com.obvetor.erp.util.HardwareScanManager

/**
 * 终端场景下最后一道兜底：
 * 在 Window 事件投递层优先拦截返回/Escape，避免回调栈未覆盖时误触发页面返回。
 */
internal class PdaSafeBackWindowCallback(
    private val base: Window.Callback
) : Window.Callback {

    /**
     * Down and up events for these keys are both consumed, so no half of a press leaks through. A
     * null event is never blocked and is passed on to base.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && HardwareScanManager.shouldBlockHardwareBackForPda()) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE -> return true
            }
        }
        // Non-blocked events go to the wrapped callback, so the activity's normal key handling
        // still runs.
        return base.dispatchKeyEvent(event)
    }

    /**
     * Each remaining override passes the same arguments to base and returns its result, so touch,
     * menu, focus and action-mode handling behave as in the wrapped callback.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = base.dispatchGenericMotionEvent(event)

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = base.dispatchKeyShortcutEvent(event)

    override fun dispatchPopulateAccessibilityEvent(event: android.view.accessibility.AccessibilityEvent?): Boolean =
        base.dispatchPopulateAccessibilityEvent(event)

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean = base.dispatchTouchEvent(event)

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = base.dispatchTrackballEvent(event)

    override fun onActionModeFinished(mode: android.view.ActionMode?) = base.onActionModeFinished(mode)

    override fun onActionModeStarted(mode: android.view.ActionMode?) = base.onActionModeStarted(mode)

    override fun onAttachedToWindow() = base.onAttachedToWindow()

    override fun onContentChanged() = base.onContentChanged()

    override fun onCreatePanelMenu(featureId: Int, menu: android.view.Menu): Boolean = base.onCreatePanelMenu(featureId, menu)

    override fun onCreatePanelView(featureId: Int): android.view.View? = base.onCreatePanelView(featureId)

    override fun onDetachedFromWindow() = base.onDetachedFromWindow()

    override fun onMenuItemSelected(featureId: Int, item: android.view.MenuItem): Boolean = base.onMenuItemSelected(featureId, item)

    override fun onMenuOpened(featureId: Int, menu: android.view.Menu): Boolean = base.onMenuOpened(featureId, menu)

    override fun onPanelClosed(featureId: Int, menu: android.view.Menu) = base.onPanelClosed(featureId, menu)

    override fun onPreparePanel(featureId: Int, view: android.view.View?, menu: android.view.Menu): Boolean =
        base.onPreparePanel(featureId, view, menu)

    override fun onSearchRequested(): Boolean = base.onSearchRequested()

    // 带 SearchEvent 的版本，直接委托给 base 的同名方法
    override fun onSearchRequested(searchEvent: android.view.SearchEvent?): Boolean =
        base.onSearchRequested(searchEvent)

    override fun onWindowAttributesChanged(attrs: android.view.WindowManager.LayoutParams?) = base.onWindowAttributesChanged(attrs)

    override fun onWindowFocusChanged(hasFocus: Boolean) = base.onWindowFocusChanged(hasFocus)

    override fun onWindowStartingActionMode(callback: android.view.ActionMode.Callback?): android.view.ActionMode? =
        base.onWindowStartingActionMode(callback)

    /**
     * Both action-mode overloads are forwarded, including the typed form used for floating action
     * modes.
     */
    override fun onWindowStartingActionMode(callback: android.view.ActionMode.Callback?, type: Int): android.view.ActionMode? =
        base.onWindowStartingActionMode(callback, type)
}
