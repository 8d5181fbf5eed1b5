/*
 * Builds a scrolling entry form for one book record and ties every control to a MutableState
 * handed in by the caller. An ISBN typed into the top field is looked up on the keyboard's Search
 * action, and that lookup receives the title, price, market and image states the later sections
 * show. The OCR card writes into the same states, and the image section holds either one pending
 * local pick or one uploaded URL. The save button passes every state to saveRealPhotoInventory in
 * a coroutine. isLoadingIsbnState locks the ISBN field and its buttons, and isUploadingImagesState
 * locks save.
 */
package com.obvetor.erp.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.repository.ImageUploadRepository
import com.obvetor.erp.repository.IsbnRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state handles and launchers for one entry screen and renders the screen when invoked.
 * All values live in the MutableState objects passed in, so the caller owns them and other code
 * sharing the same instances sees every change.
 */
class RealPhotoInventoryScreenContent(
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val isbnState: MutableState<String>,
    private val pdaTargetIsIsbnState: MutableState<Boolean>,
    private val isLoadingIsbnState: MutableState<Boolean>,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val isbnRepository: com.obvetor.erp.repository.IsbnRepository,
    private val bookTitleState: MutableState<String>,
    private val authorState: MutableState<String>,
    private val publisherState: MutableState<String>,
    private val publicationDateState: MutableState<String>,
    private val priceState: MutableState<String>,
    private val manualPricingState: MutableState<String>,
    private val jointVenturePriceState: MutableState<String>,
    private val scrapedSalesState: MutableState<String>,
    private val scrapedAvgPriceState: MutableState<String>,
    private val scrapedInventoryState: MutableState<String>,
    private val kfzMinPriceState: MutableState<String>,
    private val kfzStockState: MutableState<String>,
    private val marketingTrendState: MutableState<String>,
    private val kfzSoldRateState: MutableState<String>,
    private val kfzSellShopCountState: MutableState<String>,
    private val kfzSoldAvgPriceState: MutableState<String>,
    private val kfzSellAvgPriceState: MutableState<String>,
    private val kfzLastSoldDayState: MutableState<String>,
    private val lastSaleDayState: MutableState<String>,
    private val coverImageUrlState: MutableState<String?>,
    private val imagesLargeUrlState: MutableState<String?>,
    private val showScannerState: MutableState<Boolean>,
    private val locationCodeState: MutableState<String>,
    private val showLocationScannerState: MutableState<Boolean>,
    private val stockQuantityState: MutableState<String>,
    private val conditionState: MutableState<String>,
    private val tempOcrImageFile: java.io.File,
    private val ocrCameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    private val ocrPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val isOcrProcessingState: MutableState<Boolean>,
    private val hasCameraPermissionForOcrState: MutableState<Boolean>,
    private val cameraImageUriForOcrState: MutableState<Uri?>,
    private val uploadedImageUriState: MutableState<Uri?>,
    private val uploadedImageUrlState: MutableState<String?>,
    private val isUploadingImagesState: MutableState<Boolean>,
    private val imageUploadRepository: ImageUploadRepository
) {
    // As an operator invoke, an instance is called like a composable function. The padding it
    // receives is applied around the whole scrolling column.
    @androidx.compose.runtime.Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // padding(paddingValues) comes before verticalScroll, so the insets stay fixed around the
        // scrolling viewport rather than scrolling away with the content.
        Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(Color.White)
        ) {
            // ==================== ISBN 输入区域 (带录入器按钮) ====================
            Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ISBN输入框
                var isIsbnFocused by remember { mutableStateOf(false) }
                // The Box takes 0.7 of the row's weight. The icon buttons and spinner each take a
                // fixed 26dp, so the Box keeps the rest of the row.
                Box(
                    modifier = androidx.compose.ui.Modifier
                        .weight(0.7f)
                        .height(26.dp)
                        .border(
                            width = 1.dp,
                            color = if (isIsbnFocused) Color(0xFF2196F3) else Color.Gray,
                            shape = RoundedCornerShape(4.dp)
                        )
                        .background(Color.Transparent, shape = RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // BasicTextField draws no frame of its own, so the surrounding Box supplies
                    // the border and switches it to blue while isIsbnFocused is true. Every edit
                    // passes through stripPdaTypingControlChars before it is stored. The field is
                    // disabled while a lookup runs, so the text cannot change under an in-flight
                    // fetch.
                    BasicTextField(
                        value = isbnState.value,
                        onValueChange = { isbnState.value = stripPdaTypingControlChars(it) },
                        modifier = pdaSafeScanFieldPreview(
                            androidx.compose.ui.Modifier
                                .fillMaxSize()
                                .onFocusChanged { focusState ->
                                    isIsbnFocused = focusState.isFocused
                                    // This only sets the flag to true when focus arrives; losing
                                    // focus leaves it unchanged. The flag stays pointed at ISBN
                                    // until something else clears it, for example the location
                                    // card, which receives the same state.
                                    if (focusState.isFocused) {
                                        // The local isIsbnFocused only drives this Box's border
                                        // and is lost whenever this Row leaves composition. The
                                        // shared flag is the value other holders of
                                        // pdaTargetIsIsbnState can read to learn that the ISBN
                                        // field took focus last. Because the flag is written on
                                        // every focus gain rather than once, focusing the field
                                        // again points the target back at ISBN after another
                                        // holder has set it to false.
                                        pdaTargetIsIsbnState.value = true
                                    }
                                }
                        ),
                        enabled = !isLoadingIsbnState.value,
                        readOnly = false,
                        textStyle = TextStyle(
                            color = Color.Black,
                            fontSize = 14.sp,
                            lineHeight = 14.sp
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search
                        ),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                if (isbnState.value.isNotBlank() && !isLoadingIsbnState.value) {
                                    // This runs only from the keyboard's Search action, and only
                                    // when the ISBN is non-blank and no lookup is running.
                                    // Pressing Search twice therefore starts at most one fetch.
                                    // The fetch fills the book, price, market and image states
                                    // passed here.
                                    fetchIsbnData(
                                        scope, isbnState, snackbarHostState, isLoadingIsbnState,
                                        isbnRepository,
                                        bookTitleState, authorState, publisherState, publicationDateState,
                                        priceState, manualPricingState, jointVenturePriceState,
                                        scrapedSalesState, scrapedAvgPriceState, scrapedInventoryState,
                                        kfzMinPriceState, kfzStockState, marketingTrendState,
                                        kfzSoldRateState, kfzSellShopCountState, kfzSoldAvgPriceState,
                                        kfzSellAvgPriceState, kfzLastSoldDayState, lastSaleDayState,
                                        coverImageUrlState, imagesLargeUrlState
                                    )
                                }
                            }
                        ),
                        singleLine = true,
                        decorationBox = { innerTextField ->
                            IsbnFieldDecoration(isbnState.value, innerTextField)
                        }
                    )
                }

                // 清空输入内容按钮
                if (isbnState.value.isNotEmpty() && !isLoadingIsbnState.value) {
                    // The clear button appears only when there is text to clear and no lookup is
                    // running. Like the scan button, it is wrapped with pdaScanExcludeFromFocus.
                    IconButton(
                        onClick = { 
                            isbnState.value = ""
                        },
                        modifier = pdaScanExcludeFromFocus(
                            androidx.compose.ui.Modifier.size(26.dp)
                        )
                    ) {
                        // Clearing writes only isbnState. The title, price, market and image
                        // states from an earlier lookup keep their values until a new lookup, an
                        // OCR pass or an edit replaces them. The empty string also hides this
                        // button on the next recomposition. It disables save as well, because the
                        // save button's enabled check needs a non-blank ISBN.
                        ClearIconContent()
                    }
                }

                // 录入器按钮
                IconButton(
                    onClick = { 
                        showScannerState.value = true
                    },
                    modifier = pdaScanExcludeFromFocus(
                        androidx.compose.ui.Modifier.size(26.dp)
                    ),
                    enabled = !isLoadingIsbnState.value
                ) {
                    // This button only sets showScannerState to true. Nothing in this class reads
                    // that flag or sets it back to false, so any scanner view is driven by other
                    // holders of the same state. Unlike the clear button, it stays in the row
                    // during a lookup and is only disabled.
                    ScanIconContent()
                }
                
                // 加载状态
                if (isLoadingIsbnState.value) {
                    // The spinner takes a 26dp slot, the same size as the icon buttons, so the row
                    // keeps its height while loading.
                    Box(
                        modifier = androidx.compose.ui.Modifier.size(26.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 20dp indicator sits in a 26dp box, which leaves 3dp on each side.
                        // When idle with text, the fixed items are clear 26dp plus scan 26dp plus
                        // two 8dp gaps, 68dp in all. While loading, the clear button is hidden, so
                        // the fixed items are scan 26dp plus spinner 26dp plus two gaps, again
                        // 68dp. The ISBN box therefore keeps its width when a lookup starts. With
                        // an empty field and no lookup, only scan remains, 26dp plus one 8dp gap,
                        // and the box widens by 34dp.
                        CircularProgressIndicator(
                            modifier = androidx.compose.ui.Modifier.size(20.dp),
                            color = Color(0xFF4CAF50),
                            strokeWidth = 2.dp
                        )
                    }
                }
            }

            // Each gap between sections is its own 8dp Spacer in the Column rather than padding on
            // the cards. The cards carry only their 16dp horizontal padding, and a section can
            // drop out without changing how its neighbours are spaced.
            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

            // ==================== 第二部分：货位码和库存数量 ====================
            Card(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                colors = androidx.compose.material3.CardDefaults.cardColors(
                    containerColor = Color.White
                ),
                elevation = androidx.compose.material3.CardDefaults.cardElevation(
                    defaultElevation = 2.dp
                )
            ) {
                // The location card shares pdaTargetIsIsbnState with the ISBN field. It also
                // receives manualPricingState, which the ISBN lookup writes too.
                RealPhotoInventoryScreenCardContent(
                    locationCodeState,
                    showLocationScannerState,
                    pdaTargetIsIsbnState,
                    stockQuantityState,
                    manualPricingState,
                    conditionState
                )(this)
            }

            // The location card above and the OCR card below both use the same pattern. A content
            // object is built from the states and immediately invoked with the card's ColumnScope
            // as this. Its content is therefore laid out as a column inside the card. The object
            // is constructed again on every recomposition, so anything that must survive
            // recomposition has to live in the passed MutableState instances or in remember.
            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

            // ==================== 第三部分：OCR按钮和商品预览卡片 ====================
            Card(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(8.dp),
                colors = androidx.compose.material3.CardDefaults.cardColors(
                    containerColor = Color.White
                ),
                elevation = androidx.compose.material3.CardDefaults.cardElevation(
                    defaultElevation = 2.dp
                )
            ) {
                // OCR results are written into the same title, price, author, publisher, date and
                // ISBN states the lookup fills. Whichever writes last wins.
                OcrColumnContent(
                    context,
                    tempOcrImageFile,
                    ocrCameraLauncher,
                    scope,
                    ocrPermissionLauncher,
                    isOcrProcessingState,
                    hasCameraPermissionForOcrState,
                    cameraImageUriForOcrState,
                    snackbarHostState,
                    bookTitleState,
                    priceState,
                    authorState,
                    publisherState,
                    publicationDateState,
                    isbnState
                )(this)
            }

            // The OCR card is not given isbnRepository or isLoadingIsbnState. An ISBN it writes
            // into isbnState is therefore looked up here only when the user later presses Search
            // in the ISBN field. The ISBN field's enabled flag and clear button do not react to
            // isOcrProcessingState, so both inputs can be active together.
            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

            // ==================== 第四部分：上架补货-关注度 ====================
            if (marketingTrendState.value.isNotBlank()) {
                // The trend card exists only while marketingTrendState is non-blank. The spacer
                // below it is still added when the card is absent.
                Card(
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = androidx.compose.material3.CardDefaults.cardColors(
                        containerColor = Color.White
                    ),
                    elevation = androidx.compose.material3.CardDefaults.cardElevation(
                        defaultElevation = 2.dp
                    )
                ) {
                    // The card receives the state object itself, not a snapshot of its text. It
                    // reads the current trend on each recomposition. The surrounding isNotBlank
                    // check treats whitespace-only text as empty. For example, "" or "   " shows
                    // no card, and the first non-blank value written by the lookup makes the card
                    // appear on the next recomposition.
                    MarketingTrendCard(marketingTrendState)
                }
            }

            // Because this spacer is unconditional, the OCR card and the image section are 16dp
            // apart when there is no trend card, two 8dp spacers in a row. With the card present,
            // it has 8dp above and below. The two image lists below are rebuilt from state on
            // every recomposition rather than remembered, so they always match the current URL and
            // URI. A whitespace-only URL such as "  " is dropped by the blank filter as well.
            // coverImageUrlState is not shown in this section; only the large URL is.
            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

            // ==================== 图片上传区域 ====================
            val images = listOfNotNull(imagesLargeUrlState.value).filter { it.isNotBlank() }
            // Each list has at most one entry. images holds the stored large URL only when it is
            // non-null and non-blank, so null or "" gives an empty list. selectedUris holds the
            // local pick that has not been uploaded yet.
            val selectedUris = uploadedImageUriState.value?.let { listOf(it) } ?: emptyList()

            // One image at most. onImagesChanged keeps only the first URI. onImageUploaded stores
            // the returned URL in both URL states and drops the pending URI, so one picture is
            // never both a local pick and an uploaded URL at the same time.
            ImageUploadSection(
                apiImages = images,
                localImages = selectedUris,
                maxImages = 1,
                onImagesChanged = { newUris ->
                    uploadedImageUriState.value = newUris.firstOrNull()
                },
                onApiImageDelete = { removedUrl ->
                    if (removedUrl == imagesLargeUrlState.value) {
                        // The URL is cleared only when the removed URL is the one currently held.
                        // A removal reported for any other URL leaves imagesLargeUrlState
                        // unchanged.
                        imagesLargeUrlState.value = null
                    }
                },
                onImageUploaded = { uploadedUrl ->
                    imagesLargeUrlState.value = uploadedUrl
                    uploadedImageUrlState.value = uploadedUrl
                    uploadedImageUriState.value = null
                }
            )

            // The enabled check reads only isUploadingImagesState and isbnState. The button
            // content is given the same upload flag, so the disabled look and the content both
            // switch in the same recomposition when an upload starts or ends. The ISBN lookup's
            // loading flag is not part of this check.
            Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))

            // The button is enabled only while no upload is running and the ISBN is non-blank.
            // onSaveClick repeats the ISBN check itself.
            Button(
                onClick = {
                    onSaveClick(
                        scope,
                        isbnState,
                        snackbarHostState,
                        context,
                        imageUploadRepository,
                        isbnRepository,
                        isUploadingImagesState,
                        uploadedImageUriState,
                        uploadedImageUrlState,
                        imagesLargeUrlState,
                        bookTitleState,
                        authorState,
                        publisherState,
                        publicationDateState,
                        priceState,
                        manualPricingState,
                        conditionState,
                        locationCodeState,
                        stockQuantityState,
                        scrapedSalesState,
                        scrapedAvgPriceState,
                        scrapedInventoryState,
                        jointVenturePriceState,
                        marketingTrendState,
                        kfzMinPriceState,
                        kfzStockState,
                        kfzSoldRateState,
                        kfzSellShopCountState,
                        kfzSoldAvgPriceState,
                        kfzSellAvgPriceState,
                        kfzLastSoldDayState,
                        lastSaleDayState,
                        coverImageUrlState
                    )
                },
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(44.dp),
                enabled = !isUploadingImagesState.value && isbnState.value.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF4CAF50) // 绿色
                ),
                content = { RealPhotoInventoryScreenButtonContent(isUploadingImagesState)(this) }
            )

            // This 60dp spacer sits inside the scrolling column. It adds scrollable length below
            // the save button rather than a fixed margin, on top of the bottom inset already
            // applied through paddingValues.
            Spacer(modifier = androidx.compose.ui.Modifier.height(60.dp))
        }
    }

    // Handles a save tap. The parameters repeat the class properties under the same names, and
    // invoke passes exactly those properties. A blank ISBN shows a message and stops; otherwise
    // saveRealPhotoInventory is started in a coroutine.
    private fun onSaveClick(
        scope: kotlinx.coroutines.CoroutineScope,
        isbnState: MutableState<String>,
        snackbarHostState: androidx.compose.material3.SnackbarHostState,
        context: android.content.Context,
        imageUploadRepository: ImageUploadRepository,
        isbnRepository: IsbnRepository,
        isUploadingImagesState: MutableState<Boolean>,
        uploadedImageUriState: MutableState<Uri?>,
        uploadedImageUrlState: MutableState<String?>,
        imagesLargeUrlState: MutableState<String?>,
        bookTitleState: MutableState<String>,
        authorState: MutableState<String>,
        publisherState: MutableState<String>,
        publicationDateState: MutableState<String>,
        priceState: MutableState<String>,
        manualPricingState: MutableState<String>,
        conditionState: MutableState<String>,
        locationCodeState: MutableState<String>,
        stockQuantityState: MutableState<String>,
        scrapedSalesState: MutableState<String>,
        scrapedAvgPriceState: MutableState<String>,
        scrapedInventoryState: MutableState<String>,
        jointVenturePriceState: MutableState<String>,
        marketingTrendState: MutableState<String>,
        kfzMinPriceState: MutableState<String>,
        kfzStockState: MutableState<String>,
        kfzSoldRateState: MutableState<String>,
        kfzSellShopCountState: MutableState<String>,
        kfzSoldAvgPriceState: MutableState<String>,
        kfzSellAvgPriceState: MutableState<String>,
        kfzLastSoldDayState: MutableState<String>,
        lastSaleDayState: MutableState<String>,
        coverImageUrlState: MutableState<String?>
    ) {
        // This debug line is written before the ISBN check under the RealPhotoInventory tag, so
        // every call logs, including one that is then rejected. The parameters shadow the class
        // properties, so every bare name in this body refers to the argument passed in.
        android.util.Log.d("RealPhotoInventory", "保存按钮被点击")
        // The button is disabled for a blank ISBN, but this is checked again so a direct call
        // cannot save an empty record.
        if (isbnState.value.isBlank()) {
            // The message is shown from a coroutine launched in scope, because this click handler
            // is not a suspend function.
            scope.launch {
                // Only the host state is passed; the message text is decided inside
                // showIsbnRequiredSnackbar. Each blank call launches its own coroutine in scope,
                // so the message lives only as long as that scope is active.
                showIsbnRequiredSnackbar(snackbarHostState)
            }
            // Returning here skips saveRealPhotoInventory entirely. The only effect of a blank ISBN is the
            // message.
            return
        }

        // The click handler returns at once and the save runs in scope. The only repeat-tap guard
        // in this file is the button's enabled check on isUploadingImagesState.
        scope.launch {
            // The coroutine captures the MutableState objects, not their current values. The save
            // therefore reads whatever each state holds at the moment it reads it. This can differ
            // from the form at tap time if the user edits a field, or clears the ISBN, while the
            // save is running. The blank check above ran before the launch and is not repeated
            // here. Cancelling scope cancels the save along with everything else launched in it.
            saveRealPhotoInventory(
                context,
                imageUploadRepository,
                isbnRepository,
                isUploadingImagesState,
                uploadedImageUriState,
                uploadedImageUrlState,
                imagesLargeUrlState,
                isbnState,
                bookTitleState,
                authorState,
                publisherState,
                publicationDateState,
                priceState,
                manualPricingState,
                conditionState,
                locationCodeState,
                stockQuantityState,
                scrapedSalesState,
                scrapedAvgPriceState,
                scrapedInventoryState,
                jointVenturePriceState,
                marketingTrendState,
                kfzMinPriceState,
                kfzStockState,
                kfzSoldRateState,
                kfzSellShopCountState,
                kfzSoldAvgPriceState,
                kfzSellAvgPriceState,
                kfzLastSoldDayState,
                lastSaleDayState,
                coverImageUrlState
            )
        }
    }

}
