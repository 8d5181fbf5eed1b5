/*
 * Collects a username and password, checks them locally and hands them to LoginViewModel.login.
 * The screen shows the view model's loading, error and success state. Local checks and server
 * errors share one message slot, with the local message first, and any edit clears both. When
 * loginSuccess turns true, the screen calls onLoginSuccess once and resets the flag, so the signal
 * is consumed rather than kept.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvetor.erp.R
import com.obvetor.erp.viewmodel.LoginViewModel

/**
 * 登录页：用户名、密码、登录按钮。空字段在发请求前拒绝；登录成功后回调并复位成功标志。
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Local validation message; it takes priority over errorMessage when both are set.
    var inputError by remember { mutableStateOf<String?>(null) }
    val isLoading by viewModel.isLoading.collectAsState()
    val loginSuccess by viewModel.loginSuccess.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    // Keyed on loginSuccess. The reset turns the flag false again, which restarts the effect with
    // nothing to do, so returning to this screen does not trigger the callback again by itself.
    LaunchedEffect(loginSuccess) {
        if (loginSuccess) {
            onLoginSuccess()
            viewModel.resetLoginSuccess()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2196F3))
        Spacer(Modifier.height(32.dp))
        // Trimming on every change means typed spaces never stick: typing "ab " leaves "ab". The
        // password is kept exactly as typed.
        OutlinedTextField(
            value = username,
            onValueChange = { username = it.trim(); inputError = null; viewModel.clearError() },
            label = { Text("用户名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; inputError = null; viewModel.clearError() },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        (inputError ?: errorMessage)?.let {
            // Only one message shows: inputError if it is set, otherwise the view model's
            // errorMessage.
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color.Red, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
        // isBlank rejects fields of only whitespace, such as a password of three spaces, without
        // sending any request. The button is disabled while loading, which blocks a second login.
        Button(
            onClick = {
                if (username.isBlank() || password.isBlank()) {
                    inputError = "请输入用户名和密码"
                } else {
                    viewModel.login(username, password)
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            // The spinner replaces the label inside the fixed 48dp button while a request runs.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            } else {
                Text("登录", fontSize = 18.sp)
            }
        }
    }
}
