/*
 * Connects the two label printers from their stored addresses and turns a scanned goods code into
 * a print job. doBarcodeSubmit checks its inputs, then sets a shared submitting flag under a lock
 * so only one request runs at a time. In a coroutine it asks the repository for a waybill, takes
 * the "pdd" and "tb" parts out with extractJsonChild, and passes both to the socket manager to
 * send. Its finally block clears the scan field, resets the flag and gives focus back to the scan
 * input.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.obvetor.erp.repository.PrintLogicRepository
import com.obvetor.erp.util.PrinterConfigStore
import com.obvetor.erp.util.PrinterSocketManager
import com.obvetor.erp.util.SoundUtils
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun reconnectPrinters(
    context: Context,
    socketMgr: PrinterSocketManager
) {
    // Each stored address is split into a host and port pair, and the Cainiao connection is
    // started after the PDD one.
    val (ph, pp) = PrinterConfigStore.parseHostPort(PrinterConfigStore.loadPddAddress(context))
    val (ch, cp) = PrinterConfigStore.parseHostPort(PrinterConfigStore.loadCainiaoAddress(context))
    socketMgr.connectPdd(ph, pp)
    socketMgr.connectCainiao(ch, cp)
}

// Returns the child under key, either as a nested object or parsed from a JSON string.
internal fun extractJsonChild(root: JSONObject?, key: String): JSONObject? {
    if (root == null || !root.has(key)) return null
    val v = root.opt(key) ?: return null
    return when (v) {
        is JSONObject -> v
        is String -> try {
            JSONObject(v)
        } catch (e: Exception) {
            null
        }
        else -> null
    }
}

/**
 * When pdaCode is given it replaces the typed scan input. The checks run in order (printers, code,
 * batch, post id), and the first one that fails shows a toast and returns.
 */
internal fun doBarcodeSubmit(
    printersConnected: Boolean,
    context: Context,
    pickBatch: String?,
    printSubmitLock: Any,
    scope: CoroutineScope,
    scanInput: MutableState<String>,
    selectedPostId: MutableState<String?>,
    printSubmitting: MutableState<Boolean>,
    scanFocusRequester: FocusRequester,
    socketMgr: PrinterSocketManager,
    loadDetail: () -> Unit,
    pdaCode: String? = null
) {
    if (!printersConnected) {
        Toast.makeText(
            context,
            "请先连接拼多多或菜鸟打印机（点「设置」配置地址）",
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    // Carriage returns, line feeds and tabs are stripped, so "ABC123\r\n" becomes "ABC123".
    val code = (pdaCode ?: scanInput.value).replace("\r", "").replace("\n", "").replace("\t", "").trim()
    if (code.isBlank()) {
        Toast.makeText(context, "请输入商品编码", Toast.LENGTH_SHORT).show()
        return
    }
    val batch = pickBatch?.trim().orEmpty()
    if (batch.isBlank()) {
        Toast.makeText(context, "缺少拣货批次号", Toast.LENGTH_SHORT).show()
        return
    }
    val postId = selectedPostId.value?.trim().orEmpty()
    if (postId.isBlank()) {
        Toast.makeText(context, "请选择电子面单", Toast.LENGTH_SHORT).show()
        return
    }
    // The flag is checked and set under one lock, so a second call during a submit returns without
    // a message and leaves the input as it is.
    synchronized(printSubmitLock) {
        if (printSubmitting.value) return
        printSubmitting.value = true
    }
    scope.launch {
        try {
            val printRepo = PrintLogicRepository()
            val r = printRepo.wayBillGetAndSend(code, batch, postId)
            r.onSuccess { root ->
                val pddChild = extractJsonChild(root, "pdd")
                val tbChild = extractJsonChild(root, "tb")
                val sent = socketMgr.sendPrintPayload(pddChild, tbChild)
                if (sent) {
                    TtsHelper.speak("打印成功")
                    Toast.makeText(context, "已发送打印", Toast.LENGTH_SHORT).show()
                } else {
                    val msg = "未获取到可发送的打印数据，请检查面单与打印机"
                    TtsHelper.speak(msg)
                    SoundUtils.playErrorSound()
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
                // loadDetail runs after a successful request whether or not sending worked, and it
                // is not called when the request fails.
                loadDetail()
            }.onFailure { t ->
                val msg = t.message?.takeIf { it.isNotBlank() } ?: "请求失败"
                TtsHelper.speak(msg)
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } finally {
            // This cleanup runs after either result, and also if the repository call throws.
            scanInput.value = ""
            synchronized(printSubmitLock) {
                printSubmitting.value = false
            }
            delay(100)
            if (printersConnected) {
                scanFocusRequester.requestFocus()
            }
        }
    }
}
