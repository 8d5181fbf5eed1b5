/*
 * Keeps the login session (token, username, user type and user id) and the chosen warehouse in one
 * private SharedPreferences file. init must run first, because every other method reaches the file
 * through a nullable reference. Until then, saves do nothing and reads return null. Each setter
 * commits its keys in a single edit. Logout and clearing the warehouse are separate steps, so a
 * selected warehouse can outlive a session.
 */
package com.obvetor.erp.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 简单的 Token 管理类，使用 SharedPreferences 存储
 */
object TokenManager {

    private const val PREF_NAME = "obvetor_prefs"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_USERNAME = "username"
    private const val KEY_WAREHOUSE_ID = "warehouse_id"
    private const val KEY_WAREHOUSE_NAME = "warehouse_name"
    private const val KEY_USER_TYPE = "user_type"
    private const val KEY_USER_ID = "user_id"

    /**
     * This stays null until init runs, and every accessor uses safe calls. Before init, isLoggedIn
     * is therefore false and getUserId is null rather than an error.
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * 初始化，传入 Application 的 Context
     */
    fun init(context: Context) {
        if (sharedPreferences == null) {
            // Only the first call opens the file. Later calls, even with a different Context, keep
            // the existing instance.
            sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * 保存 Token
     */
    fun saveToken(token: String) {
        // apply() writes to disk in the background but updates the in-memory values at once, so a
        // getToken right after this already sees the new token.
        sharedPreferences?.edit()?.apply {
            putString(KEY_TOKEN, token)
            apply()
        }
    }

    /**
     * 获取 Token
     */
    fun getToken(): String? {
        return try {
            // getString throws ClassCastException if the key holds a non-string value. The catch
            // turns that, or any other failure, into "no token".
            sharedPreferences?.getString(KEY_TOKEN, null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 保存用户名
     */
    fun saveUsername(username: String) {
        sharedPreferences?.edit()?.apply {
            putString(KEY_USERNAME, username)
            apply()
        }
    }

    /**
     * 获取用户名
     */
    fun getUsername(): String? {
        return sharedPreferences?.getString(KEY_USERNAME, null)
    }

    /**
     * 保存用户类型和用户ID（登录返回）
     */
    fun saveUserInfo(userType: String, userId: Long) {
        sharedPreferences?.edit()?.apply {
            putString(KEY_USER_TYPE, userType)
            putLong(KEY_USER_ID, userId)
            apply()
        }
    }

    /**
     * 获取用户类型
     */
    fun getUserType(context: Context): String? {
        return sharedPreferences?.getString(KEY_USER_TYPE, null)
    }

    /**
     * 获取用户ID
     */
    fun getUserId(context: Context): Long? {
        // getLong cannot tell a stored 0 from a missing key, so contains decides. A saved id 0
        // returns 0, and a never-saved id returns null.
        return if (sharedPreferences?.contains(KEY_USER_ID) == true) sharedPreferences?.getLong(KEY_USER_ID, 0L) else null
    }

    /**
     * 清除 Token（登出）
     */
    fun clearToken() {
        // Logout removes the username, user type and user id together with the token, but leaves
        // the saved warehouse until clearWarehouse is called.
        sharedPreferences?.edit()?.apply {
            remove(KEY_TOKEN)
            remove(KEY_USERNAME)
            remove(KEY_USER_TYPE)
            remove(KEY_USER_ID)
            apply()
        }
    }

    /**
     * 检查是否已登录
     */
    fun isLoggedIn(): Boolean {
        return try {
            // An empty stored token counts as logged out, the same as a missing one.
            !getToken().isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 保存仓库ID和名称
     */
    fun saveWarehouseId(warehouseId: Int, warehouseName: String) {
        sharedPreferences?.edit()?.apply {
            // The id and the name go in one edit, so they are saved together.
            putInt(KEY_WAREHOUSE_ID, warehouseId)
            putString(KEY_WAREHOUSE_NAME, warehouseName)
            apply()
        }
    }

    /**
     * 获取仓库ID
     */
    fun getWarehouseId(): Int? {
        val id = sharedPreferences?.getInt(KEY_WAREHOUSE_ID, -1)
        // The default -1 marks a missing value, and any non-positive stored id, such as 0, also
        // returns null. Usable warehouse ids must therefore be above 0.
        return if (id != null && id > 0) id else null
    }

    /**
     * 获取仓库名称
     */
    fun getWarehouseName(): String? {
        return sharedPreferences?.getString(KEY_WAREHOUSE_NAME, null)
    }

    /**
     * 清除仓库信息
     */
    fun clearWarehouse() {
        sharedPreferences?.edit()?.apply {
            remove(KEY_WAREHOUSE_ID)
            remove(KEY_WAREHOUSE_NAME)
            apply()
        }
    }
}
