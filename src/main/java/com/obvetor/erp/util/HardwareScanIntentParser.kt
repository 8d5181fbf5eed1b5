/*
 * Pulls scanned text out of a scanner broadcast Intent by trying a configured extra key first,
 * then a fixed list of common keys, then every String extra. The first non-blank value found is
 * returned trimmed, and null means nothing usable was present.
 */
package com.obvetor.erp.util

import android.content.Intent
import java.nio.charset.Charset
import kotlin.text.Charsets

/**
 * 从 Intent 中提取扫码内容：主键名为空或读不到时，
 * 依次尝试常见的扫码数据键名及 Intent 中的全部字符串 extras。
 */
object HardwareScanIntentParser {

    private val FALLBACK_EXTRAS = listOf(
        "barcode_string",
        "SCAN_BARCODE1",
        "barcode",
        "data",
        "scannerdata",
        "decodeData",
        "com.symbol.datawedge.data_string",
    )

    fun extract(intent: Intent, primaryExtra: String): String? {
        if (primaryExtra.isNotBlank()) {
            // The primary key is tried as String, then CharSequence, then byte array, because
            // scanners deliver the payload in different types.
            intent.getStringExtra(primaryExtra)?.takeIf { it.isNotBlank() }?.let { return it.trim() }
            intent.getCharSequenceExtra(primaryExtra)?.toString()?.takeIf { it.isNotBlank() }?.let { return it.trim() }
            intent.getByteArrayExtra(primaryExtra)?.let { decodeBytes(it) }?.let { return it }
        }
        for (key in FALLBACK_EXTRAS) {
            if (key == primaryExtra) continue
            intent.getStringExtra(key)?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        }
        // As a last resort, any String extra is used; bundle key order is not defined, so with
        // several String extras any one of them may win.
        intent.extras?.keySet()?.forEach { k ->
            val v = intent.extras!!.get(k)
            if (v is String && v.isNotBlank()) return v.trim()
        }
        return null
    }

    /** 优先按 GBK 解码，GBK 不可用时回退 UTF-8；结果为空白时返回 null */
    private fun decodeBytes(bytes: ByteArray): String? {
        if (bytes.isEmpty()) return null
        val decoded = try {
            String(bytes, Charset.forName("GBK")).trim()
        } catch (_: Exception) {
            try {
                String(bytes, Charsets.UTF_8).trim()
            } catch (_: Exception) {
                return null
            }
        }
        return decoded.takeIf { it.isNotBlank() }
    }
}
