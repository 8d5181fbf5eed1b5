/*
 * Logs in by sending the username and password to the login endpoint without a token, and turns
 * the reply into a LoginResponse.
 */
package com.obvetor.erp.repository

import com.obvetor.erp.config.ApiConfig
import com.obvetor.erp.model.LoginResponse
import com.obvetor.erp.model.UserInfo
import com.obvetor.erp.network.HttpClient

/**
 * 认证仓库
 */
class AuthRepository {
    
    /**
     * 登录
     */
    suspend fun login(username: String, password: String): Result<LoginResponse> {
        val url = ApiConfig.BASE_URL + "/api/auth/login"
        val params = mapOf(
            "username" to username,
            "password" to password
        )
        return HttpClient.getData(url, params = params, needToken = false) { dataJson ->
            // 从响应中提取 token
            val token = dataJson?.optString("token", "") ?: ""
            // An empty or missing token makes the parser return null; user info is attached only
            // when the reply has userId, and it reuses the given username.
            if (token.isNotEmpty()) {
                // 用户类型和用户ID（我的 页面显示）随 token 一起返回
                val userInfo = if (dataJson?.has("userId") == true) UserInfo(dataJson.optLong("userId"), username, null, dataJson.optString("userType", "")) else null
                LoginResponse(token, userInfo)
            } else {
                null
            }
        }
    }
}
