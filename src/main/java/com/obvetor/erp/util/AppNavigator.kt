/*
 * Holds two app-wide StateFlow signals, a login-navigation flag and a nullable toast text, that
 * any code can set and collectors observe. A StateFlow keeps only the latest value and ignores
 * equal repeats, so a consumer must reset each signal after handling it, or the same event cannot
 * fire again.
 */
package com.obvetor.erp.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 应用导航事件管理器
 * 用于处理跨组件的导航事件
 */
object AppNavigator {
    // 导航到登录页
    private val _shouldNavigateToLogin = MutableStateFlow(false)
    val shouldNavigateToLogin: StateFlow<Boolean> = _shouldNavigateToLogin
    
    // Toast 消息
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage
    
    /**
     * 触发导航到登录页
     */
    fun navigateToLogin() {
        _shouldNavigateToLogin.value = true
    }
    
    /**
     * 重置导航状态
     */
    fun resetLoginNavigation() {
        _shouldNavigateToLogin.value = false
    }
    
    /**
     * 显示 Toast 消息
     */
    fun showToast(message: String) {
        _toastMessage.value = message
    }
    
    /**
     * 清除 Toast 消息
     */
    fun clearToast() {
        _toastMessage.value = null
    }
}
