/*
 * Runs a login through AuthRepository and reports loading, success and error to the UI as
 * StateFlows. On success the token, username and any user info are stored via TokenManager before
 * the success flag is set.
 */
package com.obvetor.erp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obvetor.erp.repository.AuthRepository
import com.obvetor.erp.util.TokenManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private val repository = AuthRepository()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _loginSuccess = MutableStateFlow(false)
    val loginSuccess: StateFlow<Boolean> = _loginSuccess.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier error so a retry starts clean.
            _errorMessage.value = null

            repository.login(username, password)
                .onSuccess { response ->
                    TokenManager.saveToken(response.token)
                    TokenManager.saveUsername(username)
                    // User info may be absent from the response, and then nothing is saved for it.
                    response.userInfo?.let { TokenManager.saveUserInfo(it.userType, it.id) }
                    _loginSuccess.value = true
                }
                .onFailure { error ->
                    _errorMessage.value = error.message ?: "登录失败"
                }

            // Reached after either branch, so loading ends on success and failure alike.
            _isLoading.value = false
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }
    /**
     * Lowers the flag after the UI handles success, since a StateFlow replays its current value to
     * each new collector.
     */
    fun resetLoginSuccess() {
        android.util.Log.d("LoginViewModel", "resetLoginSuccess called, current value: ${_loginSuccess.value}")
        _loginSuccess.value = false
        android.util.Log.d("LoginViewModel", "resetLoginSuccess completed, new value: ${_loginSuccess.value}")
    }
}
