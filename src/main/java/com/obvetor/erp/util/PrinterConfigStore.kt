/*
 * Stores and reads the two printer socket addresses in a private SharedPreferences file, falling
 * back to fixed local defaults when a key has never been saved. It also splits a stored address
 * into the host and port used for the socket connections.
 */
package com.obvetor.erp.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 打印机 WebSocket 地址：保存在应用私有 [SharedPreferences] 中。
 */
object PrinterConfigStore {

    private const val TAG = "PrinterConfigStore"
    private const val PREFS = "printer_config"
    private const val KEY_PDD = "pdd_address"
    private const val KEY_CAINIAO = "cainiao_address"
    internal const val DEFAULT_PDD = "127.0.0.1:5000"
    internal const val DEFAULT_CAINIAO = "127.0.0.1:13528"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadPddAddress(context: Context): String =
        prefs(context).getString(KEY_PDD, DEFAULT_PDD) ?: DEFAULT_PDD

    fun loadCainiaoAddress(context: Context): String =
        prefs(context).getString(KEY_CAINIAO, DEFAULT_CAINIAO) ?: DEFAULT_CAINIAO

    /**
     * @return true 表示已同步写入本地存储（[SharedPreferences.Editor.commit]）。
     */
    fun saveAddresses(context: Context, pdd: String, cainiao: String): Boolean {
        val pddTrim = pdd.trim()
        val cainiaoTrim = cainiao.trim()
        // commit writes synchronously on the calling thread, so both trimmed addresses are stored
        // together, or the failure is reported through the false return.
        val ok = prefs(context).edit()
            .putString(KEY_PDD, pddTrim)
            .putString(KEY_CAINIAO, cainiaoTrim)
            .commit()
        if (!ok) {
            Log.e(TAG, "保存打印机配置 commit 失败")
        }
        return ok
    }

    /** 将「host:port」拆成 [host, port]；格式不符时返回 127.0.0.1 与 5000。 */
    fun parseHostPort(address: String): Pair<String, String> {
        val t = address.trim()
        val idx = t.lastIndexOf(':')
        return if (idx > 0 && idx < t.length - 1) {
            val host = t.substring(0, idx).ifBlank { "127.0.0.1" }
            val port = t.substring(idx + 1).ifBlank { "5000" }
            host to port
        } else {
            "127.0.0.1" to "5000"
        }
    }
}
