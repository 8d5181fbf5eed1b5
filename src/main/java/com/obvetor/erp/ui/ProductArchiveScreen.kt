/*
 * Builds a product archive form for books in Compose. An ISBN can be typed into the field,
 * delivered by HardwareScanListener or returned by BarcodeScannerScreen; it is then looked up
 * through IsbnRepository, and the result is spread over many string states by setter lambdas. A
 * camera OCR path asks for the camera permission when needed, captures to a MediaStore or
 * FileProvider URI, and hands the photo and the field states to recognizeCapturedImage. One
 * product image can be picked or uploaded, and the save button passes every field state to
 * saveProductArchive. All state lives in ProductArchiveScreen; helpers get either setter lambdas
 * or the MutableState holders themselves, so they write the same values the layout reads.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.obvetor.erp.repository.ImageUploadRepository
import com.obvetor.erp.repository.IsbnRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen entry point. While showScanner is true only BarcodeScannerScreen is composed and the
 * function returns early; otherwise the form is drawn. Every remember call sits above that early
 * return, so form values survive a trip to the scanner. State remembered inside the form layout,
 * such as the scroll position and the ISBN field's focus flag, is dropped and starts fresh when
 * the form comes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductArchiveScreen(
    onNavigateBack: () -> Unit
) {
    // Switches the whole screen between BarcodeScannerScreen and the form, and also keys the focus
    // effect below.
    var showScanner by remember { mutableStateOf(false) }
    // Most fields are kept both as the MutableState holder and as a delegated var. The var serves
    // reads and writes in this function; the holder goes to helpers such as recognizeCapturedImage
    // and saveProductArchive so they can read and write the same value.
    val isbnState = remember { mutableStateOf("") }
    var isbn by isbnState
    val bookTitleState = remember { mutableStateOf("") }
    var bookTitle by bookTitleState
    val authorState = remember { mutableStateOf("") }
    var author by authorState
    val publisherState = remember { mutableStateOf("") }
    var publisher by publisherState
    val publicationDateState = remember { mutableStateOf("") }
    var publicationDate by publicationDateState
    val priceState = remember { mutableStateOf("") }
    var price by priceState
    val jointVenturePriceState = remember { mutableStateOf("") }  // 合资价
    var jointVenturePrice by jointVenturePriceState
    
    val manualPricingState = remember { mutableStateOf("") }
    var manualPricing by manualPricingState
    // Kept only as a delegated var. It is filled through the lookup setter and edited in its own
    // card, and it is never passed on as a holder.
    var marketingTrend by remember { mutableStateOf("") }
    
    // The kfz fields and lastSaleDay are not drawn by this layout. They are filled only by the
    // ISBN lookup setters and then travel on to saveProductArchive.
    val kfzStockState = remember { mutableStateOf("") }
    var kfzStock by kfzStockState
    val kfzSoldRateState = remember { mutableStateOf("") }
    var kfzSoldRate by kfzSoldRateState
    val kfzSellShopCountState = remember { mutableStateOf("") }
    var kfzSellShopCount by kfzSellShopCountState
    val kfzSoldAvgPriceState = remember { mutableStateOf("") }
    var kfzSoldAvgPrice by kfzSoldAvgPriceState
    val kfzSellAvgPriceState = remember { mutableStateOf("") }
    var kfzSellAvgPrice by kfzSellAvgPriceState
    val kfzLastSoldDayState = remember { mutableStateOf("") }
    var kfzLastSoldDay by kfzLastSoldDayState
    val lastSaleDayState = remember { mutableStateOf("") }
    var lastSaleDay by lastSaleDayState

    // Set to null once onImageUploaded reports a server URL, after which the image is shown from
    // imagesLargeUrl instead.
    val uploadedImageUriState = remember { mutableStateOf<android.net.Uri?>(null) }  // 本地选择的图片
    var uploadedImageUri by uploadedImageUriState
    val uploadedImageUrlState = remember { mutableStateOf<String?>(null) }  // 上传到服务器后的URL
    var uploadedImageUrl by uploadedImageUrlState
    // Passed as the same holder to recognizeCapturedImage and to the form content, so both see one
    // OCR busy flag.
    val isOcrProcessingState = remember { mutableStateOf(false) }
    val cameraImageUriForOcrState = remember { mutableStateOf<android.net.Uri?>(null) }
    var cameraImageUriForOcr by cameraImageUriForOcrState
    // Guards every lookup path. The listener and the search action skip while it is true, and the
    // ISBN field and scan button are disabled.
    var isLoadingIsbn by remember { mutableStateOf(false) }  // ISBN 加载状态
    var coverImageUrl by remember { mutableStateOf<String?>(null) }  // 封面图片
    // Written by the lookup, replaced by an upload result and cleared by deleting the shown API
    // image. Its non-blank value is the image displayed, and its holder is passed to the save.
    val imagesLargeUrlState = remember { mutableStateOf<String?>(null) }  // 产品图片（用于保存）
    var imagesLargeUrl by imagesLargeUrlState
    // Passed as a holder to saveProductArchive. While it is true, the save button is disabled and
    // shows a spinner instead of its label.
    val isUploadingImagesState = remember { mutableStateOf(false) }  // 图片上传/保存状态
    var isUploadingImages by isUploadingImagesState
    
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered so one repository instance serves the screen across recompositions, instead of a
    // new one being made each time.
    val isbnRepository = remember { IsbnRepository() }
    val imageUploadRepository = remember { ImageUploadRepository() }
    val snackbarHostState = remember { SnackbarHostState() }

    val barcodeFocusRequester = remember { FocusRequester() }
    // Runs on first composition and again each time showScanner changes. When the form is showing,
    // it waits 280 ms and then focuses the ISBN field so typing goes straight to it. The wait lets
    // the form, which the early return skipped while scanning, be composed again, so the requester
    // is attached to the field before focus is asked for.
    LaunchedEffect(showScanner) {
        if (!showScanner) {
            delay(280)
            barcodeFocusRequester.requestFocus()
        }
    }

    // OCR相机临时文件
    val tempOcrImageFile = remember {
        // Created once per screen instance, so every capture below Android 10 reuses and
        // overwrites this same cache file. From Android 10 on it is not used, because a MediaStore
        // row is made instead.
        File(context.cacheDir, "ocr_image_${System.currentTimeMillis()}.jpg")
    }
    
    // OCR 相机权限状态
    val hasCameraPermissionForOcrState = remember {
        // Read once when the screen is first composed. After that it changes only through the
        // permission launcher's result.
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    var hasCameraPermissionForOcr by hasCameraPermissionForOcrState
    
    // OCR 是否应该在权限获取后自动启动相机
    var shouldLaunchCameraAfterOcrPermission by remember { mutableStateOf(false) }
    
    // OCR 权限请求启动器
    val ocrPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasCameraPermissionForOcr = isGranted
        // A grant does not open the camera here. It raises a flag, and the effect keyed on that
        // flag opens the camera; a denial only shows a snackbar.
        if (isGranted) {
            shouldLaunchCameraAfterOcrPermission = true
        } else {
            coroutineScope.launch {
                showCameraPermissionNeeded(snackbarHostState)
            }
        }
    }
    
    // OCR 相机启动器
    val ocrCameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && cameraImageUriForOcr != null) {
            // Copy the URI into a local before launching. The state can be changed or cleared
            // (recognizeCapturedImage receives its state) while the coroutine is still
            // running.
            val imageUri = cameraImageUriForOcr!!
            // The recognition runs in the screen's remembered scope, so it is cancelled if the
            // screen leaves composition.
            coroutineScope.launch {
                recognizeCapturedImage(
                    context = context,
                    savedUri = imageUri,
                    isbnRepository = isbnRepository,
                    snackbarHostState = snackbarHostState,
                    isOcrProcessing = isOcrProcessingState,
                    bookTitle = bookTitleState,
                    author = authorState,
                    publisher = publisherState,
                    publicationDate = publicationDateState,
                    isbn = isbnState,
                    price = priceState,
                    cameraImageUriForOcr = cameraImageUriForOcrState
                )
            }
        } else {
            // Capture was cancelled or failed, so drop the pending URI (and the MediaStore row made
            // for it). A later success callback then cannot pick up a stale one.
            cameraImageUriForOcr?.takeIf { android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q }
                ?.let { context.contentResolver.delete(it, null, null) }
            cameraImageUriForOcr = null
        }
    }
    
    // OCR 权限获取后自动打开相机
    LaunchedEffect(shouldLaunchCameraAfterOcrPermission) {
        // Both the flag and the permission must hold. The flag is reset before launching so that
        // the next grant moves it from false to true again and re-runs this effect; if it were
        // left true, a later grant would not change the key.
        if (shouldLaunchCameraAfterOcrPermission && hasCameraPermissionForOcr) {
            shouldLaunchCameraAfterOcrPermission = false
            // Same routine as a direct launch with permission already held: make a URI, store it
            // in cameraImageUriForOcr, then start the capture.
            launchOcrCameraInternal(context, tempOcrImageFile, ocrCameraLauncher, { cameraImageUriForOcr = it }, coroutineScope, snackbarHostState)
        }
    }

    // Receives codes from HardwareScanListener. Codes are ignored while BarcodeScannerScreen is
    // open and while a lookup is running, which keeps two lookups from overlapping.
    HardwareScanListener { code ->
        if (showScanner) return@HardwareScanListener
        // Removes carriage returns and line feeds anywhere in the code, then trims. For example
        // "9780000000000\r\n" becomes "9780000000000", and a code made only of whitespace and line
        // breaks ends up blank and is dropped.
        val cleanCode = code.replace("\r", "").replace("\n", "").trim()
        if (cleanCode.isNotBlank() && !isLoadingIsbn) {
            // Written before the lookup, so the ISBN field shows the code. fetchIsbnData then
            // reads isbn back, and it already holds cleanCode.
            isbn = cleanCode
            coroutineScope.launch {
                // fetchIsbnData starts its own coroutine and returns at once, so this outer launch
                // only wraps that call.
                fetchIsbnData(
                    coroutineScope = coroutineScope,
                    isbn = isbn,
                    snackbarHostState = snackbarHostState,
                    setIsLoadingIsbn = { isLoadingIsbn = it },
                    isbnRepository = isbnRepository,
                    setBookTitle = { bookTitle = it },
                    setAuthor = { author = it },
                    setPublisher = { publisher = it },
                    setPublicationDate = { publicationDate = it },
                    setPrice = { price = it },
                    setManualPricing = { manualPricing = it },
                    setJointVenturePrice = { jointVenturePrice = it },
                    setMarketingTrend = { marketingTrend = it },
                    setKfzStock = { kfzStock = it },
                    setKfzSoldRate = { kfzSoldRate = it },
                    setKfzSellShopCount = { kfzSellShopCount = it },
                    setKfzSoldAvgPrice = { kfzSoldAvgPrice = it },
                    setKfzSellAvgPrice = { kfzSellAvgPrice = it },
                    setKfzLastSoldDay = { kfzLastSoldDay = it },
                    setLastSaleDay = { lastSaleDay = it },
                    setCoverImageUrl = { coverImageUrl = it },
                    setImagesLargeUrl = { imagesLargeUrl = it }
                )
            }
        }
    }

    // 条形码扫描界面
    if (showScanner) {
        // On a scan the scanner is closed and the code is stored before the lookup starts, so the
        // form returns with the code already in the field while data loads. Closing also re-runs
        // the focus effect.
        BarcodeScannerScreen(
            onScan = { code ->
                Log.d("ProductArchive", "扫码成功: $code")
                showScanner = false
                isbn = code
                // 扫码成功后查询书籍信息
                coroutineScope.launch {
                    fetchIsbnData(
                        coroutineScope = coroutineScope,
                        isbn = isbn,
                        snackbarHostState = snackbarHostState,
                        setIsLoadingIsbn = { isLoadingIsbn = it },
                        isbnRepository = isbnRepository,
                        setBookTitle = { bookTitle = it },
                        setAuthor = { author = it },
                        setPublisher = { publisher = it },
                        setPublicationDate = { publicationDate = it },
                        setPrice = { price = it },
                        setManualPricing = { manualPricing = it },
                        setJointVenturePrice = { jointVenturePrice = it },
                        setMarketingTrend = { marketingTrend = it },
                        setKfzStock = { kfzStock = it },
                        setKfzSoldRate = { kfzSoldRate = it },
                        setKfzSellShopCount = { kfzSellShopCount = it },
                        setKfzSoldAvgPrice = { kfzSoldAvgPrice = it },
                        setKfzSellAvgPrice = { kfzSellAvgPrice = it },
                        setKfzLastSoldDay = { kfzLastSoldDay = it },
                        setLastSaleDay = { lastSaleDay = it },
                        setCoverImageUrl = { coverImageUrl = it },
                        setImagesLargeUrl = { imagesLargeUrl = it }
                    )
                }
            },
            onCancel = {
                Log.d("ProductArchive", "用户取消扫码")
                showScanner = false
            }
        )
        // Leaves the form uncomposed while scanning; the states remembered above are kept.
        return
    }
    
    // The Box lets the SnackbarHost drawn after the Scaffold sit on top of it, centred. The
    // Scaffold's own snackbarHost slot is left empty.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
            CenterAlignedTopAppBar(
                title = { ProductArchiveTitle() },
                navigationIcon = { TopBarNavigationIcon(onNavigateBack) },
                actions = { TopBarActions() },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.White,
                    navigationIconContentColor = Color.Black,
                    titleContentColor = Color.Black,
                    actionIconContentColor = Color.Black
                )
            )
        },
        // SnackbarHost 在外层 Box 中显示
        snackbarHost = { }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(Color.White)
        ) {
            // Holds the ISBN field, its clear and scan buttons and the loading spinner. It gets
            // plain values plus setters, not holders.
            IsbnSearchRow(
                coroutineScope = coroutineScope,
                isbn = isbn,
                onIsbnChange = { isbn = it },
                isLoadingIsbn = isLoadingIsbn,
                snackbarHostState = snackbarHostState,
                isbnRepository = isbnRepository,
                onScannerClick = { showScanner = true },
                barcodeFocusRequester = barcodeFocusRequester,
                setIsLoadingIsbn = { isLoadingIsbn = it },
                setBookTitle = { bookTitle = it },
                setAuthor = { author = it },
                setPublisher = { publisher = it },
                setPublicationDate = { publicationDate = it },
                setPrice = { price = it },
                setManualPricing = { manualPricing = it },
                setJointVenturePrice = { jointVenturePrice = it },
                setMarketingTrend = { marketingTrend = it },
                setKfzStock = { kfzStock = it },
                setKfzSoldRate = { kfzSoldRate = it },
                setKfzSellShopCount = { kfzSellShopCount = it },
                setKfzSoldAvgPrice = { kfzSoldAvgPrice = it },
                setKfzSellAvgPrice = { kfzSellAvgPrice = it },
                setKfzLastSoldDay = { kfzLastSoldDay = it },
                setLastSaleDay = { lastSaleDay = it },
                setCoverImageUrl = { coverImageUrl = it },
                setImagesLargeUrl = { imagesLargeUrl = it }
            )

            Spacer(modifier = Modifier.height(8.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {  // 基本信息
                // Receives the holders themselves, along with both OCR launchers and the temp
                // file. Whatever it edits, or starts with the launchers, therefore works on the
                // same states used by the lookup and the save.
                ProductArchiveColumnContent(
                    context = context,
                    tempOcrImageFile = tempOcrImageFile,
                    ocrCameraLauncher = ocrCameraLauncher,
                    coroutineScope = coroutineScope,
                    ocrPermissionLauncher = ocrPermissionLauncher,
                    isOcrProcessing = isOcrProcessingState,
                    hasCameraPermissionForOcr = hasCameraPermissionForOcrState,
                    cameraImageUriForOcr = cameraImageUriForOcrState,
                    snackbarHostState = snackbarHostState,
                    bookTitle = bookTitleState,
                    price = priceState,
                    author = authorState,
                    publisher = publisherState,
                    publicationDate = publicationDateState,
                    isbn = isbnState,
                    jointVenturePrice = jointVenturePriceState,
                    manualPricing = manualPricingState
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 营销趋势 - 仅在有数据时显示
            if (marketingTrend.isNotBlank()) {
                // Editing the trend down to blank text hides this card until a later lookup fills
                // it again.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    MarketingTrendCardContent(
                        marketingTrend = marketingTrend,
                        onValueChange = { marketingTrend = it }
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 图片上传组件
            val displayImages = listOfNotNull(imagesLargeUrl).filter { it.isNotBlank() }
            // Null and blank URLs are both dropped from displayImages, so each of the two lists
            // holds zero or one item. With no usable URL and no local pick, both lists are empty.
            val displayUris = if (uploadedImageUri != null) listOf(uploadedImageUri!!) else emptyList()
            
            // maxImages is 1, and the callbacks keep it that way. A new pick keeps only the first
            // URI, and deleting the shown URL clears imagesLargeUrl only when it matches. An
            // upload result moves the image from the local URI to imagesLargeUrl and
            // uploadedImageUrl.
            ImageUploadSection(
                apiImages = displayImages,
                localImages = displayUris,
                maxImages = 1,
                onImagesChanged = { newUris ->
                    Log.d("ProductArchive", "图片更新，新数量: ${newUris.size}")
                    uploadedImageUri = newUris.firstOrNull()
                },
                onApiImageDelete = { url ->
                    Log.d("ProductArchive", "删除API图片，url: $url")
                    if (url == imagesLargeUrl) {
                        imagesLargeUrl = null
                    }
                },
                onImageUploaded = { uploadedUrl ->
                    Log.d("ProductArchive", "图片上传成功，URL: $uploadedUrl")
                    imagesLargeUrl = uploadedUrl
                    uploadedImageUrl = uploadedUrl
                    uploadedImageUri = null
                }
            )

            Spacer(modifier = Modifier.height(8.dp))
            // Saving needs a non-blank ISBN and no save already in progress. The click handler
            // checks the ISBN again and shows a snackbar when it is blank.
            val buttonEnabled = !isUploadingImages && isbn.isNotBlank()
            Button(
                onClick = {
                    // 保存按钮点击
                    Log.d("ProductArchive", "保存按钮被点击")
                    
                    if (isbn.isBlank()) {
                        coroutineScope.launch {
                            showIsbnRequiredSnackbar(snackbarHostState)
                        }
                    } else {
                        coroutineScope.launch {
                            // All field holders are passed, including the kfz ones the layout
                            // never shows. The save therefore sees their values at the moment it
                            // reads them, not a copy taken at click time.
                            saveProductArchive(
                                context = context,
                                imageUploadRepository = imageUploadRepository,
                                isbnRepository = isbnRepository,
                                isUploadingImages = isUploadingImagesState,
                                uploadedImageUri = uploadedImageUriState,
                                uploadedImageUrl = uploadedImageUrlState,
                                imagesLargeUrl = imagesLargeUrlState,
                                isbn = isbnState,
                                bookTitle = bookTitleState,
                                author = authorState,
                                publisher = publisherState,
                                publicationDate = publicationDateState,
                                price = priceState,
                                jointVenturePrice = jointVenturePriceState,
                                manualPricing = manualPricingState,
                                kfzStock = kfzStockState,
                                kfzSoldRate = kfzSoldRateState,
                                kfzSellShopCount = kfzSellShopCountState,
                                kfzSoldAvgPrice = kfzSoldAvgPriceState,
                                kfzSellAvgPrice = kfzSellAvgPriceState,
                                kfzLastSoldDay = kfzLastSoldDayState,
                                lastSaleDay = lastSaleDayState
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(44.dp),
                enabled = buttonEnabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF4CAF50)
                )
            ) {
                SaveButtonContent(isUploadingImages)
            }

            Spacer(modifier = Modifier.height(100.dp))
        }
        }
        
        // 在 Box 中显示 SnackbarHost，确保在最上层
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * ISBN input row. Typing goes through onIsbnChange to the screen's isbn, and the search key starts
 * fetchIsbnData with the setters passed in. While isLoadingIsbn is true, the field and scan button
 * are disabled, the clear button is hidden and a spinner is shown in their place.
 */
@Composable
private fun IsbnSearchRow(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isbn: String,
    onIsbnChange: (String) -> Unit,
    isLoadingIsbn: Boolean,
    snackbarHostState: SnackbarHostState,
    isbnRepository: IsbnRepository,
    onScannerClick: () -> Unit,
    barcodeFocusRequester: FocusRequester,
    setIsLoadingIsbn: (Boolean) -> Unit,
    setBookTitle: (String) -> Unit,
    setAuthor: (String) -> Unit,
    setPublisher: (String) -> Unit,
    setPublicationDate: (String) -> Unit,
    setPrice: (String) -> Unit,
    setManualPricing: (String) -> Unit,
    setJointVenturePrice: (String) -> Unit,
    setMarketingTrend: (String) -> Unit,
    setKfzStock: (String) -> Unit,
    setKfzSoldRate: (String) -> Unit,
    setKfzSellShopCount: (String) -> Unit,
    setKfzSoldAvgPrice: (String) -> Unit,
    setKfzSellAvgPrice: (String) -> Unit,
    setKfzLastSoldDay: (String) -> Unit,
    setLastSaleDay: (String) -> Unit,
    setCoverImageUrl: (String?) -> Unit,
    setImagesLargeUrl: (String?) -> Unit
) {
    // Local to this row, so it resets whenever the row leaves composition.
    var isbnFocused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The border colour tracks focus: blue while the field is focused, grey otherwise.
        Box(
            modifier = Modifier
                .weight(0.7f)
                .height(26.dp)
                .border(
                    width = 1.dp,
                    color = if (isbnFocused) Color(0xFF2196F3) else Color.Gray,
                    shape = RoundedCornerShape(4.dp)
                )
                .background(Color.Transparent, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Attaches barcodeFocusRequester, which the screen's focus effect uses to focus this
            // field when the screen opens and after the scanner closes.
            BasicTextField(
                value = isbn,
                onValueChange = onIsbnChange,
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(barcodeFocusRequester)
                    .onFocusChanged { isbnFocused = it.isFocused },
                enabled = !isLoadingIsbn,
                textStyle = TextStyle(
                    color = Color.Black,
                    fontSize = 14.sp,
                    lineHeight = 14.sp
                ),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        if (isbn.isNotBlank() && !isLoadingIsbn) {
                            // Called positionally, and every setter after isbnRepository is a
                            // (String) -> Unit or (String?) -> Unit. The arguments must therefore
                            // stay in fetchIsbnData's parameter order; swapping two would still
                            // compile and route data into the wrong field.
                            fetchIsbnData(coroutineScope, isbn, snackbarHostState, { setIsLoadingIsbn(it) }, isbnRepository,
                                { setBookTitle(it) }, { setAuthor(it) }, { setPublisher(it) }, { setPublicationDate(it) },
                                { setPrice(it) }, { setManualPricing(it) }, { setJointVenturePrice(it) }, { setMarketingTrend(it) },
                                { setKfzStock(it) }, { setKfzSoldRate(it) }, { setKfzSellShopCount(it) },
                                { setKfzSoldAvgPrice(it) }, { setKfzSellAvgPrice(it) }, { setKfzLastSoldDay(it) },
                                { setLastSaleDay(it) }, { setCoverImageUrl(it) }, { setImagesLargeUrl(it) })
                        }
                    }
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    IsbnFieldDecoration(isbn, innerTextField)
                }
            )
        }

        // Clearing sets the ISBN to an empty string; it does not reset any other field.
        if (isbn.isNotEmpty() && !isLoadingIsbn) {
            IconButton(
                onClick = { onIsbnChange("") },
                modifier = Modifier.size(26.dp)
            ) {
                ClearIconContent()
            }
        }

        IconButton(
            onClick = onScannerClick,
            modifier = Modifier.size(26.dp),
            enabled = !isLoadingIsbn
        ) {
            ScanIconContent()
        }

        if (isLoadingIsbn) {
            Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color(0xFF4CAF50),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/**
 * Reads labelled lines from recognized text and reports five values through onParsed. Each line is
 * matched against the labels in the when's order, and only the first match counts. The value is
 * the text after the full-width colon, trimmed. If a label appears on several lines the last one
 * wins, and a label never seen is reported as an empty string.
 */
private fun parseRecognizedText(
    recognizedText: String,
    onParsed: (bookTitle: String, author: String, publisher: String, publicationDate: String, isbn: String) -> Unit
) {
    var parsedBookTitle = ""
    var parsedAuthor = ""
    var parsedPublisher = ""
    var parsedPublicationDate = ""
    var parsedIsbn = ""

    // Splitting on "\n" leaves a trailing "\r" on lines ended by "\r\n", but trim removes it from
    // each value.
    recognizedText.split("\n").forEach { line ->
        when {
            line.contains("书名") -> {
                // For example "书名： Some Title " gives "Some Title".
                parsedBookTitle = line.substringAfter("：").trim()
            }
            line.contains("作者") -> {
                parsedAuthor = line.substringAfter("：").trim()
            }
            line.contains("出版社") -> {
                parsedPublisher = line.substringAfter("：").trim()
            }
            // A date line reaches this branch only if it contains none of the earlier labels. 出版日期
            // itself does not contain 出版社, so a plain date line matches here.
            line.contains("出版日期") -> {
                parsedPublicationDate = line.substringAfter("：").trim()
            }
            line.contains("ISBN") -> {
                // With no full-width colon on the line, substringAfter returns the whole line.
                // "ISBN:9780000000000" with an ASCII colon therefore yields the full
                // "ISBN:9780000000000".
                parsedIsbn = line.substringAfter("：").trim()
            }
        }
    }

    onParsed(parsedBookTitle, parsedAuthor, parsedPublisher, parsedPublicationDate, parsedIsbn)
}

/**
 * Returns where the camera should write. From Android 10 it inserts a new MediaStore image row
 * under Pictures/Camera with a timestamped name; the insert can return null, which the caller
 * reports. Below Android 10 it makes sure the cache file exists and wraps it in a content URI
 * through FileProvider. The authority "<package name>.fileprovider" must match a provider declared
 * for this app.
 */
private fun getOcrCameraImageUri(context: Context, tempOcrImageFile: File): android.net.Uri? {
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        // Android 10+ 使用 MediaStore
        val contentValues = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "ocr_${System.currentTimeMillis()}.jpg")
            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Camera")
        }

        context.contentResolver.insert(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )
    } else {
        // Android 9 及以下使用 FileProvider
        if (!tempOcrImageFile.exists()) {
            tempOcrImageFile.parentFile?.mkdirs()
            tempOcrImageFile.createNewFile()
        }

        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        androidx.core.content.FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            tempOcrImageFile
        )
    }
}

/**
 * Makes the output URI, stores it through setCameraImageUriForOcr and only then starts the
 * TakePicture launcher, so the result callback finds the URI in cameraImageUriForOcr. When no URI
 * can be made, a snackbar is shown and no camera is started.
 */
private fun launchOcrCameraInternal(
    context: Context,
    tempOcrImageFile: File,
    ocrCameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri, Boolean>,
    setCameraImageUriForOcr: (android.net.Uri) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    val imageUri = getOcrCameraImageUri(context, tempOcrImageFile)
    if (imageUri != null) {
        setCameraImageUriForOcr(imageUri)
        ocrCameraLauncher.launch(imageUri)
    } else {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("无法启动相机")
        }
    }
}

// 已有相机权限时直接打开相机，否则先请求权限
internal fun launchOcrCamera(
    ocrPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    hasCameraPermissionForOcr: Boolean,
    context: Context,
    tempOcrImageFile: File,
    ocrCameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri, Boolean>,
    setCameraImageUriForOcr: (android.net.Uri) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // hasCameraPermissionForOcr is the value the caller read at call time. Without permission the
    // system request is started, and a grant is then turned into a camera launch by the screen's
    // permission callback and flag effect.
    if (hasCameraPermissionForOcr) {
        launchOcrCameraInternal(context, tempOcrImageFile, ocrCameraLauncher, setCameraImageUriForOcr, coroutineScope, snackbarHostState)
    } else {
        ocrPermissionLauncher.launch(android.Manifest.permission.CAMERA)
    }
}

/**
 * Looks up an ISBN without blocking the caller: it returns right after launching a coroutine in
 * coroutineScope. A blank ISBN only gets a snackbar and leaves the loading flag untouched.
 * Otherwise the flag is set true, the repository is queried with the trimmed ISBN, and the entity
 * goes on the main dispatcher to applyIsbnEntity with every setter.
 */
private fun fetchIsbnData(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isbn: String,
    snackbarHostState: SnackbarHostState,
    setIsLoadingIsbn: (Boolean) -> Unit,
    isbnRepository: IsbnRepository,
    setBookTitle: (String) -> Unit,
    setAuthor: (String) -> Unit,
    setPublisher: (String) -> Unit,
    setPublicationDate: (String) -> Unit,
    setPrice: (String) -> Unit,
    setManualPricing: (String) -> Unit,
    setJointVenturePrice: (String) -> Unit,
    setMarketingTrend: (String) -> Unit,
    setKfzStock: (String) -> Unit,
    setKfzSoldRate: (String) -> Unit,
    setKfzSellShopCount: (String) -> Unit,
    setKfzSoldAvgPrice: (String) -> Unit,
    setKfzSellAvgPrice: (String) -> Unit,
    setKfzLastSoldDay: (String) -> Unit,
    setLastSaleDay: (String) -> Unit,
    setCoverImageUrl: (String?) -> Unit,
    setImagesLargeUrl: (String?) -> Unit
) {
    if (isbn.isBlank()) {
        coroutineScope.launch {
            snackbarHostState.showSnackbar("请输入ISBN")
        }
        return
    }

    // Set synchronously before the coroutine runs, so a second trigger that arrives before the
    // query starts already sees the flag and is skipped.
    setIsLoadingIsbn(true)
    coroutineScope.launch {
        try {
            Log.d("ProductArchive", "开始查询ISBN: ${isbn.trim()}")
            val startTime = System.currentTimeMillis()
            // Trimmed here, so " 9780000000000 " is queried as "9780000000000", while
            // applyIsbnEntity still receives the untrimmed isbn.
            val isbnEntity = isbnRepository.getByIsbn(isbn.trim())
            val endTime = System.currentTimeMillis()
            // Logs the elapsed time of the repository call alone, in milliseconds.
            Log.d("ProductArchive", "ISBN查询完成，耗时: ${endTime - startTime}ms")

            // On the success path this function never clears the loading flag itself. It passes
            // setIsLoadingIsbn to applyIsbnEntity along with the field setters.
            withContext(Dispatchers.Main) {
                applyIsbnEntity(
                    isbnEntity = isbnEntity,
                    setIsLoadingIsbn = { setIsLoadingIsbn(it) },
                    setBookTitle = { setBookTitle(it) },
                    setAuthor = { setAuthor(it) },
                    setPublisher = { setPublisher(it) },
                    setPublicationDate = { setPublicationDate(it) },
                    setPrice = { setPrice(it) },
                    setManualPricing = { setManualPricing(it) },
                    setJointVenturePrice = { setJointVenturePrice(it) },
                    setMarketingTrend = { setMarketingTrend(it) },
                    setKfzStock = { setKfzStock(it) },
                    setKfzSoldRate = { setKfzSoldRate(it) },
                    setKfzSellShopCount = { setKfzSellShopCount(it) },
                    setKfzSoldAvgPrice = { setKfzSoldAvgPrice(it) },
                    setKfzSellAvgPrice = { setKfzSellAvgPrice(it) },
                    setKfzLastSoldDay = { setKfzLastSoldDay(it) },
                    setLastSaleDay = { setLastSaleDay(it) },
                    setCoverImageUrl = { setCoverImageUrl(it) },
                    setImagesLargeUrl = { setImagesLargeUrl(it) },
                    isbn = isbn
                )
            }
        } catch (e: Exception) {
            // On failure the loading flag is cleared and the failure shown. Fields filled by an
            // earlier lookup keep their values.
            Log.e("ProductArchive", "查询失败: ${e.message}", e)
            e.printStackTrace()
            // Cleared before the failure snackbar because showSnackbar suspends until the snackbar
            // is dismissed. Otherwise the ISBN controls would stay disabled for that whole time.
            withContext(Dispatchers.Main) {
                resetIsbnLoading(setIsLoadingIsbn)
            }
            // Uses the exception's message, which can be null and is then printed as "null".
            snackbarHostState.showSnackbar("查询失败: ${e.message}")
        }
    }
}

@Composable
private fun ProductArchiveTitle() {
    Text(text = "货品档案", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun TopBarNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

// This screen has no top bar actions.
@Composable
private fun TopBarActions() {
}

/** Editable marketing trend text under its heading; the card holding it is shown only for a non-blank trend. */
@Composable
private fun MarketingTrendCardContent(marketingTrend: String, onValueChange: (String) -> Unit) {
    // A heading, a small gap, then one bordered free-text field with no single-line limit.
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(text = "营销趋势", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(4.dp))
        BasicTextField(
            value = marketingTrend,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 4.dp),
            textStyle = TextStyle(color = Color.Black, fontSize = 14.sp)
        )
    }
}

/** The marketing trend card's content for a screen that holds the trend as a state. */
@Composable
internal fun MarketingTrendCard(marketingTrend: MutableState<String>) {
    // Adapts a holder to the value-and-callback form: it reads the holder's value and writes edits
    // back into it.
    MarketingTrendCardContent(marketingTrend.value) { marketingTrend.value = it }
}

/**
 * Suspends until the snackbar is dismissed, so callers start it in a coroutine, as the save button
 * does.
 */
internal suspend fun showIsbnRequiredSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请输入ISBN")
}

@Composable
private fun SaveButtonContent(isUploadingImages: Boolean) {
    // Swaps the label for a white spinner while isUploadingImages is true; the button itself is
    // disabled during that time.
    if (isUploadingImages) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(text = "保存", color = Color.White, fontSize = 14.sp)
    }
}

/** Centres the ISBN field's text in its box and shows a grey hint while it is empty. */
@Composable
internal fun IsbnFieldDecoration(isbn: String, innerTextField: @Composable () -> Unit) {
    // The hint and the text field share this Box. The hint is drawn only while isbn is empty, and
    // innerTextField is composed after it so the text and cursor sit on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        if (isbn.isEmpty()) {
            Text(text = "请输入或扫描ISBN", color = Color.Gray, fontSize = 14.sp)
        }
        innerTextField()
    }
}

@Composable
internal fun ClearIconContent() {
    Icon(Icons.Default.Clear, contentDescription = "清空", tint = Color.Gray, modifier = Modifier.size(18.dp))
}

@Composable
internal fun ScanIconContent() {
    Icon(Icons.Default.QrCodeScanner, contentDescription = "扫码", tint = Color(0xFF2196F3), modifier = Modifier.size(20.dp))
}
