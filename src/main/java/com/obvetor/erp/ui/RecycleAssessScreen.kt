/*
 * Renders a book-recycle assessment screen where an ISBN can be typed, read by a hardware scanner
 * or read by the camera scanner, sent to IsbnRepository.assess, and the answer shown as a card.
 * RecycleAssessScreen owns all screen state (ISBN text, loading flag, last result, camera-scanner
 * visibility), and every input source ends in its local doAssess function. While the camera
 * scanner is open, BarcodeScannerScreen replaces the whole form; otherwise a Scaffold holds the
 * input row and the result card. InfoRow, BackNavigationIcon and ScanFieldDecoration are small
 * building blocks. After each assessment, focus returns to the ISBN field so the next scan lands
 * there.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.model.AssessResult
import com.obvetor.erp.repository.IsbnRepository
import com.obvetor.erp.util.TtsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 回收评估界面函数：实现图书回收评估页面，包含ISBN输入、评估和结果显示
 * 作用：支持ISBN手动输入、硬件扫码和相机扫码，调用评估并展示结果
 * 思路：使用状态管理控制扫码器状态、ISBN输入、加载状态和评估结果，
 *      通过IsbnRepository调用评估接口，结果以卡片形式显示
 * 参数说明：onNavigateBack - 返回按钮的回调函数，用于导航到上一个屏幕
 * 返回值：@Composable函数，定义界面结构，无直接返回值
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun RecycleAssessScreen(
    onNavigateBack: () -> Unit
) {
    var showScanner by remember { mutableStateOf(false) }
    // The ISBN, result and loading flag keep their MutableState holders in named vals as well as
    // delegated vars, because the holders themselves are passed to RecycleAssessDoneAction after
    // each request.
    val isbnState = remember { mutableStateOf("") }
    var isbn by isbnState
    val assessResultState = remember { mutableStateOf<AssessResult?>(null) }
    var assessResult by assessResultState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered so one repository instance survives recompositions instead of being rebuilt on
    // every frame.
    val isbnRepository = remember { IsbnRepository() }
    val snackbarHostState = remember { SnackbarHostState() }

    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        TtsHelper.init(context)
    }
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a composed field, so this
        // waits for the first layout to finish before focusing.
        delay(300)
        focusRequester.requestFocus()
    }

    // Shared by the IME Done action, hardware scans and camera scans; reads the current isbn state
    // at call time.
    fun doAssess() {
        if (isbn.isBlank()) {
            coroutineScope.launch {
                snackbarHostState.showSnackbar("请输入ISBN")
            }
            return
        }

        // Set before the request so the spinner shows and the previous card disappears. While
        // isLoading is true, the text field and camera button are disabled and hardware scans are
        // ignored.
        isLoading = true
        assessResult = null

        coroutineScope.launch {
            try {
                // Surrounding spaces are dropped before the call, e.g. " 123 " is sent as "123".
                val result = isbnRepository.assess(isbn.trim())

                withContext(Dispatchers.Main) {
                    // The action is built and immediately invoked with the main-dispatcher scope;
                    // it receives the focus requester and the state holders rather than their
                    // current values.
                    RecycleAssessDoneAction(result, focusRequester, isLoadingState, assessResultState, isbnState)(this)
                }

                // Same short pause as in the failure path, then focus goes back to the field for
                // the next scan.
                delay(120)
                focusRequester.requestFocus()

                // A null result is reported as not found.
                if (result == null) {
                    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own
                    // coroutine.
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar("未找到相关信息")
                    }
                }
            } catch (e: Exception) {
                // 异常：重置加载状态
                withContext(Dispatchers.Main) {
                    // Cleared on the main thread so the text field and camera button become
                    // enabled again.
                    isLoading = false
                }

                // 异常后恢复焦点
                delay(120)
                // The field is disabled while loading, so the pause lets the screen recompose with
                // isLoading false before focus is requested.
                focusRequester.requestFocus()

                coroutineScope.launch {
                    val errorMsg = e.message ?: ""
                    // Matching is case-sensitive: "Read timeout" matches "timeout", and a message
                    // containing "SocketTimeout" needs its own check because its capital T does
                    // not match "timeout". A null message becomes "", which matches none of them.
                    val isNetworkError = errorMsg.contains("Failed to connect") ||
                            errorMsg.contains("timeout") ||
                            errorMsg.contains("SocketTimeout")

                    // For a non-network error, a blank message falls back to "未知错误", e.g. a null
                    // message gives "评估失败：未知错误".
                    snackbarHostState.showSnackbar(
                        if (isNetworkError) {
                            "网络连接失败，请检查网络"
                        } else {
                            "评估失败：${errorMsg.takeIf { it.isNotBlank() } ?: "未知错误"}"
                        }
                    )
                }
            }
        }
    }

    // Hardware scans are dropped while the camera scanner is showing, so the two inputs never
    // race.
    HardwareScanListener { rawCode ->
        if (showScanner) return@HardwareScanListener
        // Scanners often append line breaks, so "123\r\n" becomes "123" before it is used.
        val code = rawCode.replace("\r", "").replace("\n", "").trim()
        // Blank scans are ignored, and scans that arrive during a pending request are dropped
        // rather than queued.
        if (code.isNotBlank() && !isLoading) {
            isbn = code
            // isbn is already updated in snapshot state, so doAssess reads the scanned code.
            coroutineScope.launch { doAssess() }
        }
    }

    // Returning early leaves the form out of composition, so the ISBN field and its focus
    // requester are detached until the scanner closes.
    if (showScanner) {
        BarcodeScannerScreen(
            onScan = { scannedCode ->
                showScanner = false
                isbn = scannedCode
                coroutineScope.launch { doAssess() }
            },
            onCancel = { showScanner = false }
        )
        return
    }

    // The Scaffold's snackbar slot is left empty. The SnackbarHost is drawn as a sibling in this
    // Box so messages appear centred over the content.
    Box(modifier = pdaSafeScreenRoot(Modifier.fillMaxSize())) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = "流程评级",
                            color = Color.Black,
                            fontSize = 20.sp
                        )
                    },
                    navigationIcon = {
                        BackNavigationIcon(onClick = onNavigateBack)
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.White,
                        navigationIconContentColor = Color.Black,
                        titleContentColor = Color.Black
                    )
                )
            },
            snackbarHost = { }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .background(Color.White)
                    .padding(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Remembered per row; it drives the border colour, blue when focused and gray
                    // otherwise.
                    var isFocused by remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .border(
                                width = 1.dp,
                                color = if (isFocused) Color(0xFF2196F3) else Color.Gray,
                                shape = RoundedCornerShape(4.dp)
                            )
                            .background(Color.Transparent, RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Input is filtered through stripPdaTypingControlChars on every change.
                        // The field is disabled during loading, and pressing Done starts an
                        // assessment.
                        BasicTextField(
                            value = isbn,
                            onValueChange = { isbn = stripPdaTypingControlChars(it) },
                            modifier = pdaSafeScanFieldPreview(
                                Modifier
                                    .fillMaxSize()
                                    .focusRequester(focusRequester)
                                    .onFocusChanged { f -> isFocused = f.isFocused }
                            )
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            enabled = !isLoading,
                            textStyle = TextStyle(color = Color.Black, fontSize = 16.sp),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { doAssess() }),
                            singleLine = true,
                            decorationBox = { inner -> ScanFieldDecoration(value = isbn, inner = inner) }
                        )
                    }

                    // The clear button appears only when there is text; clearing does not reset
                    // the current result card.
                    if (isbn.isNotEmpty()) {
                        IconButton(
                            onClick = { isbn = "" },
                            modifier = pdaScanExcludeFromFocus(Modifier)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "清除",
                                tint = Color.Black
                            )
                        }
                    }

                    // Disabled while loading so the camera cannot start a second request over a
                    // pending one.
                    IconButton(
                        onClick = { showScanner = true },
                        enabled = !isLoading,
                        modifier = pdaScanExcludeFromFocus(Modifier)
                    ) {
                        Icon(
                            imageVector = Icons.Default.QrCodeScanner,
                            contentDescription = "扫描",
                            tint = Color.Black
                        )
                    }

                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            color = Color(0xFF4CAF50),
                            strokeWidth = 2.dp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The card exists only while a result is held; doAssess clears it at the start of
                // each request.
                assessResult?.let { result ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp)
                        ) {
                            RecycleAssessResultContent(result)
                            // The price-difference row is shown only when the result carries one.
                            result.priceDifference?.let { difference ->
                                InfoRow(label = "差价", value = difference)
                            }
                            // Each item is drawn on its own colour. It is shown in black when its
                            // text equals selectedItem and in gray otherwise, so items with
                            // identical text are highlighted together.
                            result.items.forEach { item ->
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = item.text,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(item.color, RoundedCornerShape(8.dp))
                                        .padding(12.dp),
                                    color = if (result.selectedItem == item.text) Color.Black else Color.Gray
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(80.dp))
            }
        }
        // Aligned to the Box centre rather than the bottom edge.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * 信息行组件函数：显示标签和值的行组件
 * 作用：为评估结果提供统一的展示格式
 * 思路：使用Row布局，标签使用固定宽度，值使用weight填充剩余宽度
 * 参数说明：
 *   - label: 标签文字，显示在左侧
 *   - value: 值文字，显示在右侧
 * 返回值：@Composable函数，定义信息行UI结构，无直接返回值
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    // The label sits in a fixed column and the value takes the remaining width, so values line up
    // across rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A colon is appended, so label "差价" shows as "差价:". Labels wider than 90dp wrap within
        // that column.
        Text(
            text = "$label:",
            modifier = Modifier.width(90.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontSize = 16.sp
        )
    }
}

/** Top bar back arrow. */
@Composable
private fun BackNavigationIcon(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** ISBN field decoration: a gray hint while the field is empty, then the field itself. */
@Composable
private fun ScanFieldDecoration(value: String, inner: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.CenterStart) {
        // The hint shows only when the value is empty. inner is always drawn after it, so the
        // cursor and text stay visible above the hint.
        if (value.isEmpty()) {
            Text(text = "请输入或扫描ISBN", color = Color.Gray, fontSize = 16.sp)
        }
        inner()
    }
}
