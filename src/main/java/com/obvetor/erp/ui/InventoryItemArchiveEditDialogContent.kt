/*
 * Renders a full-screen form for editing one inventory item's archive record, plus a save action,
 * with every editable value held in MutableState objects passed in by the caller. The dialog class
 * reads and writes those states directly, so edits made here are visible to whoever created them
 * without any return value. Control flows from the header and footer buttons to onDismiss, and
 * from the save button to saveInventoryItemArchive, which runs in the supplied coroutine scope and
 * receives the same states along with the item, callbacks and repositories. The private
 * composables below only supply button labels.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.R
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.repository.ImageUploadRepository
import com.obvetor.erp.repository.IsbnRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every field is either a hoisted MutableState, a callback, or a fixed
 * input such as isbnFixed and item. A new instance must be built to change any of those
 * references.
 */
internal class InventoryItemArchiveEditDialogContent(
    private val onDismiss: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val bookTitle: MutableState<String>,
    private val price: MutableState<String>,
    private val author: MutableState<String>,
    private val publisher: MutableState<String>,
    private val publicationDate: MutableState<String>,
    private val isbnFixed: String,
    private val jointVenturePrice: MutableState<String>,
    private val manualPricing: MutableState<String>,
    private val imagesLargeUrl: MutableState<String?>,
    private val marketingTrend: MutableState<String>,
    private val uploadedImageUri: MutableState<Uri?>,
    private val uploadedImageUrl: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val kfzStock: MutableState<String>,
    private val kfzSoldRate: MutableState<String>,
    private val kfzSellShopCount: MutableState<String>,
    private val kfzSoldAvgPrice: MutableState<String>,
    private val kfzSellAvgPrice: MutableState<String>,
    private val kfzLastSoldDay: MutableState<String>,
    private val lastSaleDay: MutableState<String>,
    private val item: InventoryItem,
    private val onSaved: (String, String?, String?, Double?, Double?, String?, String?) -> Unit,
    private val imageUploadRepository: ImageUploadRepository,
    private val isbnRepository: IsbnRepository,
) {
    /**
     * Lays out three vertical bands: a title row, a middle area that takes all leftover height
     * through weight(1f), and a footer that stays pinned to the bottom because of that weight. The
     * middle area is a spinner while isLoading is true and the scrollable form otherwise.
     */
    @Composable
    operator fun invoke() {
        // The lambda reads isSaving.value when it is called, not when it is remembered, so one
        // cached instance still blocks dismissal for as long as a save is in progress. This guard
        // holds even if a button's enabled flag is briefly out of date.
        val onDismissClick = remember(onDismiss) { { if (!isSaving.value) onDismiss() } }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("编辑货品档案", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = onDismissClick, enabled = !isSaving.value) { CloseButtonLabel() }
            }
            HorizontalDivider()
            // While loading, no form fields are composed, so no edits can be made. The save button
            // is also disabled through the same flag.
            if (isLoading.value) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    BookTitleMultiLineRow(
                        label = stringResource(R.string.book_title),
                        value = bookTitle.value,
                        onValueChange = remember(bookTitle) { { bookTitle.value = it } },
                    )
                    ArchivePriceRow(
                        stringResource(R.string.price),
                        price.value,
                        remember(price) { { price.value = it } },
                    )
                    CompactProductInfoRow(
                        stringResource(R.string.author),
                        author.value,
                        remember(author) { { author.value = it } },
                    )
                    CompactProductInfoRow(
                        stringResource(R.string.publisher),
                        publisher.value,
                        remember(publisher) { { publisher.value = it } },
                    )
                    CompactProductInfoRow(
                        stringResource(R.string.publication_date),
                        publicationDate.value,
                        remember(publicationDate) { { publicationDate.value = it } },
                    )
                    // The ISBN is passed in as a plain String rather than a state, so the form can
                    // show it but never edit it.
                    ReadOnlyLabelValueRow(stringResource(R.string.isbn), isbnFixed)
                    // Unlike the neighbouring rows, this label is a hard-coded literal rather than
                    // a string resource.
                    ArchivePriceRow(
                        "售价",
                        jointVenturePrice.value,
                        remember(jointVenturePrice) { { jointVenturePrice.value = it } },
                    )
                    // Only manual pricing asks for a decimal keyboard here. The price rows use
                    // ArchivePriceRow, whose input settings are defined elsewhere.
                    CompactProductInfoRow(
                        stringResource(R.string.manual_pricing),
                        manualPricing.value,
                        remember(manualPricing) { { manualPricing.value = it } },
                        keyboardType = KeyboardType.Decimal,
                    )
                    // The trend card appears only when the text has a non-whitespace character, so
                    // an empty or all-space trend adds neither the card nor its 8dp spacer.
                    if (marketingTrend.value.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5)),
                        ) {
                            MarketingTrendCard(marketingTrend)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // This produces zero or one remote URL. For example, a null URL gives an empty
                    // list, and so does a blank string such as "  ", which is filtered out.
                    val displayUrls = listOfNotNull(imagesLargeUrl.value).filter { it.isNotBlank() }
                    val uris = listOfNotNull(uploadedImageUri.value)
                    // Only the first picked Uri is kept, which matches maxImages = 1. An empty
                    // pick sets the local image to null.
                    val onUrisPicked: (List<Uri>) -> Unit = remember {
                        { picked -> uploadedImageUri.value = picked.firstOrNull() }
                    }
                    // Clears the main image when the removed URL matches it, ignoring the query string
                    val onImageRemove: (String) -> Unit = remember(imagesLargeUrl) {
                        { url ->
                            val baseUrl = url.substringBefore("?")
                            // If there is no main image, mainUrl is null and never equals the
                            // non-null baseUrl, so nothing changes. For example, removing
                            // "a.jpg?w=200" while the main URL is "a.jpg?v=3" compares "a.jpg"
                            // with "a.jpg" and clears it.
                            val mainUrl = imagesLargeUrl.value?.substringBefore("?")
                            if (baseUrl == mainUrl) {
                                imagesLargeUrl.value = null
                            }
                        }
                    }
                    // After a successful upload, the remote URL becomes the main image and is also
                    // recorded as the uploaded URL. Clearing the local Uri stops the same picture
                    // from being listed both as a local file and as a remote URL.
                    val onImageUploaded: (String) -> Unit = remember(imagesLargeUrl) {
                        { uploadedUrl ->
                            imagesLargeUrl.value = uploadedUrl
                            uploadedImageUrl.value = uploadedUrl
                            uploadedImageUri.value = null
                        }
                    }
                    ImageUploadSection(
                        apiImages = displayUrls,
                        localImages = uris,
                        maxImages = 1,
                        onImagesChanged = onUrisPicked,
                        onApiImageDelete = onImageRemove,
                        onImageUploaded = onImageUploaded,
                    )
                    // Leaves 80dp of empty space after the image section, so the last content can
                    // scroll clear of the bottom edge.
                    Spacer(Modifier.height(80.dp))
                }
            }
            HorizontalDivider()
            // The save lambda is cached against the listed inputs and rebuilt only when one of
            // those references changes. Because the states are passed as objects rather than
            // values, each run reads whatever they hold at that moment.
            val onSave: () -> Unit = remember(
                scope,
                isbnFixed,
                context,
                imagesLargeUrl,
                bookTitle,
                author,
                publisher,
                publicationDate,
                price,
                jointVenturePrice,
                manualPricing,
                kfzStock,
                kfzSoldRate,
                kfzSellShopCount,
                kfzSoldAvgPrice,
                kfzSellAvgPrice,
                kfzLastSoldDay,
                lastSaleDay,
                item,
                onSaved,
                onDismiss,
            ) {
                {
                    // Each tap starts a separate coroutine in the caller's scope, so the save
                    // outlives this recomposition. This class only reads isSaving; any change to
                    // it made during the save reaches the buttons through recomposition.
                    scope.launch {
                        // All field states are handed over unread, which leaves parsing, uploading
                        // and calling onSaved or onDismiss to saveInventoryItemArchive.
                        saveInventoryItemArchive(
                            isbnFixed = isbnFixed,
                            context = context,
                            imageUploadRepository = imageUploadRepository,
                            isbnRepository = isbnRepository,
                            item = item,
                            onSaved = onSaved,
                            onDismiss = onDismiss,
                            isSavingState = isSaving,
                            uploadedImageUriState = uploadedImageUri,
                            uploadedImageUrlState = uploadedImageUrl,
                            imagesLargeUrlState = imagesLargeUrl,
                            bookTitleState = bookTitle,
                            authorState = author,
                            publisherState = publisher,
                            publicationDateState = publicationDate,
                            priceState = price,
                            jointVenturePriceState = jointVenturePrice,
                            manualPricingState = manualPricing,
                            kfzStockState = kfzStock,
                            kfzSoldRateState = kfzSoldRate,
                            kfzSellShopCountState = kfzSellShopCount,
                            kfzSoldAvgPriceState = kfzSoldAvgPrice,
                            kfzSellAvgPriceState = kfzSellAvgPrice,
                            kfzLastSoldDayState = kfzLastSoldDay,
                            lastSaleDayState = lastSaleDay,
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
            ) {
                // Cancel shares onDismissClick with the header's close button, so both paths obey
                // the same saving guard.
                OutlinedButton(onClick = onDismissClick, enabled = !isSaving.value) { CancelButtonLabel() }
                // Save is enabled only when the form is shown and no save is running, so a tap
                // during loading or saving is ignored.
                Button(onClick = onSave, enabled = !isLoading.value && !isSaving.value) { SaveButtonLabel(isSaving) }
            }
        }
    }
}

@Composable
private fun CloseButtonLabel() {
    Text("关闭")
}

@Composable
private fun CancelButtonLabel() {
    Text("取消")
}

/** 保存中显示转圈，否则显示「保存」 */
@Composable
private fun SaveButtonLabel(isSaving: MutableState<Boolean>) {
    // The label reads the state itself, so the button swaps between the 18dp spinner and its text
    // on recomposition without the caller passing a plain Boolean.
    if (isSaving.value) {
        // White, 2dp-stroke spinner sized to fit inside the filled button in place of the text.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("保存")
    }
}
