/*
 * Lets the user type or scan a storage position and, after a confirmation dialog, calls
 * StockRepository.positionPanZero to set all stock at that position in the current warehouse to
 * zero by offsetting entries, then reports how many entries were created. A position can come from
 * the text field, a hardware scan or the camera scanner. All three write the same positionInput
 * state. requestSubmit checks the input and only opens the dialog. The dialog's confirm button
 * calls doSubmit, which runs the repository call in a coroutine. The shared submitting flag
 * disables the field, the scan button and the submit buttons until that call ends.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.repository.StockRepository
import com.obvetor.erp.util.TokenManager
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 货位盘0：按冲账方式将指定货位下全部库存置0。
 * 仅录入货位：当前仓库来自 TokenManager；提交前二次确认；支持扫码。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PositionPanZeroScreen(onNavigateBack: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so recompositions reuse a single repository instead of creating a new
    // one each time.
    val repo = remember { StockRepository() }
    var positionInput by remember { mutableStateOf("") }
    var showScanner by remember { mutableStateOf(false) }
    var showConfirmDialog by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    val positionFocusRequester = remember { FocusRequester() }

    // Not remembered, so the warehouse is read from TokenManager again on every recomposition. A
    // null id blocks submission in requestSubmit, doSubmit and the submit button's enabled flag.
    val warehouseId = TokenManager.getWarehouseId()
    val warehouseName = TokenManager.getWarehouseName()

    // Keyed on Unit, so this runs once when the screen enters composition. It initialises
    // text-to-speech, then moves focus to the position field after a 280 ms delay.
    LaunchedEffect(Unit) {
        TtsHelper.init(context)
        delay(280)
        positionFocusRequester.requestFocus()
    }

    // Hardware scans are ignored while the camera scanner is showing. CR, LF and tab characters
    // are removed and the result is trimmed, so "A-01\r\n" becomes "A-01". A blank result keeps
    // the current input. A scan replaces the field's text rather than appending to it, and does
    // not submit.
    HardwareScanListener { scanned ->
        if (showScanner) return@HardwareScanListener
        val raw = scanned.replace("\r", "").replace("\n", "").replace("\t", "").trim()
        if (raw.isNotBlank()) positionInput = raw
    }

    // Checks the warehouse first and then the trimmed position, showing a toast for the first one
    // that is missing. Input of only spaces counts as blank. On success it only opens the
    // confirmation dialog and makes no repository call.
    fun requestSubmit() {
        if (warehouseId == null) {
            Toast.makeText(context, "请先在设置中选择默认仓库", Toast.LENGTH_SHORT).show()
            return
        }
        val p = positionInput.trim()
        if (p.isBlank()) {
            Toast.makeText(context, "请输入或扫描货位", Toast.LENGTH_SHORT).show()
            return
        }
        showConfirmDialog = true
    }

    // Checks the warehouse and position again because the dialog's confirm button calls this
    // directly, and both can change after the dialog opens. Here a failed check returns silently.
    // The dialog is closed and submitting is set before the coroutine starts, so the controls are
    // disabled before the network call begins.
    fun doSubmit() {
        val wid = warehouseId ?: return
        val p = positionInput.trim()
        if (p.isBlank()) return
        showConfirmDialog = false
        submitting = true
        scope.launch {
            try {
                // On success the field is cleared (unless a new position was scanned meanwhile) and
                // refocused for the next position. On failure the input is kept for a retry, and a
                // null or blank error message falls back to a generic text.
                val result = repo.positionPanZero(wid, p)
                // On success, count is the number of offsetting entries the repository reports,
                // and it appears in the toast.
                result.fold(
                    onSuccess = { count ->
                        TtsHelper.speak("盘0成功")
                        Toast.makeText(context, "盘0成功，共 $count 条冲账明细", Toast.LENGTH_SHORT).show()
                        if (positionInput.trim() == p) positionInput = ""
                        delay(200)
                        positionFocusRequester.requestFocus()
                    },
                    onFailure = { e ->
                        val msg = e.message?.takeIf { it.isNotBlank() } ?: "盘0失败"
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                )
            } finally {
                // Runs on success, on failure and when the coroutine is cancelled, so the controls
                // are always enabled again.
                submitting = false
            }
        }
    }

    // While the camera scanner is open it replaces the whole screen, because of the early return.
    // The scanned code goes through the same cleanup as hardware scans. Unlike the hardware path,
    // a blank result still overwrites the input here.
    if (showScanner) {
        BarcodeScannerScreen(
            onScan = { code ->
                showScanner = false
                positionInput = code.replace("\r", "").replace("\n", "").replace("\t", "").trim()
            },
            onCancel = { showScanner = false }
        )
        return
    }

    // The message reads positionInput live, so it always shows the trimmed value that doSubmit
    // will send. Tapping outside the dialog or pressing back closes it only when no submission is
    // running.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { if (!submitting) showConfirmDialog = false },
            title = { Text("确认盘0") },
            text = {
                Text(
                    "仓库：${warehouseName ?: warehouseId}\n" +
                        "货位：${positionInput.trim()}\n\n" +
                        "将按冲账方式把该货位下全部库存置0，是否继续？",
                    fontSize = 14.sp
                )
            },
            confirmButton = {
                Button(
                    onClick = { doSubmit() },
                    enabled = !submitting
                ) {
                    if (submitting) {
                        CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(if (submitting) "提交中…" else "确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }, enabled = !submitting) { Text("取消") }
            }
        )
    }

    Scaffold(
        modifier = pdaSafeScreenRoot(Modifier.fillMaxSize()),
        topBar = {
            TopAppBar(
                title = { Text("货位盘0", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF6200EE),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // With a warehouse set, the line shows its name, or "ID" plus the id when no name is
            // stored. Otherwise a red hint tells the user to pick a default warehouse in settings.
            if (warehouseId != null) {
                Text(
                    "当前仓库：${warehouseName ?: "ID $warehouseId"}（与设置中默认仓库一致）",
                    fontSize = 14.sp,
                    color = Color.Gray
                )
            } else {
                Text(
                    "请先在「设置」中选择默认仓库",
                    fontSize = 14.sp,
                    color = Color(0xFFE53935)
                )
            }
            Text(
                "请输入或扫描货位编码，提交前需二次确认。",
                fontSize = 13.sp,
                color = Color.Gray
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every edit goes through stripPdaTypingControlChars before it is stored. The
                // keyboard's Done action calls requestSubmit, just like the submit button. The
                // focusRequester here is the one used by the startup effect and by a successful
                // submit.
                OutlinedTextField(
                    value = positionInput,
                    onValueChange = { positionInput = stripPdaTypingControlChars(it) },
                    label = { Text("货位") },
                    singleLine = true,
                    enabled = !submitting,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { requestSubmit() }),
                    modifier = pdaSafeScanFieldPreview(
                        Modifier
                            .weight(1f)
                            .focusRequester(positionFocusRequester)
                    )
                )
                // Opens the camera scanner by setting showScanner. The scanner then takes over the
                // screen at the next recomposition.
                IconButton(
                    enabled = !submitting,
                    onClick = { showScanner = true },
                    modifier = pdaScanExcludeFromFocus(Modifier.size(48.dp))
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = "扫码", tint = Color(0xFF0F766E))
                }
            }
            Spacer(Modifier.height(8.dp))
            // Disabled while a submission is running or when no warehouse is set. requestSubmit
            // still checks the position, so an empty field only produces a toast.
            Button(
                onClick = { requestSubmit() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting && warehouseId != null
            ) {
                if (submitting) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(if (submitting) "提交中…" else "提交盘0（冲账）")
            }
        }
    }
}
