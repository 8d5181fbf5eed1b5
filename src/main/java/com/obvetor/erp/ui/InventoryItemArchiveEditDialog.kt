/*
 * Shows a full-width dialog for editing an archived inventory item, plus two row composables used
 * to lay out its fields. The main composable creates one text state holder per field, starting
 * from the item's own values. It then looks up cloud details by ISBN, which either overwrite those
 * holders or reset them to the item's values. All holders, the coroutine scope and both
 * repositories go to InventoryItemArchiveEditDialogContent, which renders the form and reports
 * results through onSaved and onDismiss.
 */
package com.obvetor.erp.ui

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obvetor.erp.model.InventoryItem
import com.obvetor.erp.repository.ImageUploadRepository
import com.obvetor.erp.repository.IsbnRepository

@Composable
fun InventoryItemArchiveEditDialog(
    item: InventoryItem,
    onDismiss: () -> Unit,
    onSaved: (
      title: String,
      author: String?,
      publisher: String?,
      price: Double?,
      bsMinPrice: Double?,
      cover: String?,
      imagesLarge: String?
    ) -> Unit,
) {
    // These holders are keyed on item, so a different item resets them to its values. Numbers are
    // kept as text, so a null price becomes an empty string rather than "null".
    val bookTitle = remember(item) { mutableStateOf(item.title) }
    val price = remember(item) { mutableStateOf(item.price?.toString() ?: "") }
    val author = remember(item) { mutableStateOf(item.author ?: "") }
    val publisher = remember(item) { mutableStateOf(item.publisher ?: "") }
    // The item carries no publication date, so this stays empty until the ISBN lookup fills it.
    val publicationDate = remember(item) { mutableStateOf("") }
    val jointVenturePrice = remember(item) { mutableStateOf(item.bsMinPrice?.toString() ?: "") }
    /** 人本价（来自云端） */
    val manualPricing = remember(item) { mutableStateOf("") }
    /** 营销趋势（来自云端） */
    val marketingTrend = remember(item) { mutableStateOf("") }
    /** 库存（来自云端） */
    val kfzStock = remember(item) { mutableStateOf("") }
    /** 在售占比（来自云端） */
    val kfzSoldRate = remember(item) { mutableStateOf("") }
    /** 销售店铺数（来自云端） */
    val kfzSellShopCount = remember(item) { mutableStateOf("") }
    /** 销售均价（来自云端） */
    val kfzSoldAvgPrice = remember(item) { mutableStateOf("") }
    /** 在售均价（来自云端） */
    val kfzSellAvgPrice = remember(item) { mutableStateOf("") }
    /** 在售末天（来自云端） */
    val kfzLastSoldDay = remember(item) { mutableStateOf("") }
    /** 末次销售（来自云端） */
    val lastSaleDay = remember(item) { mutableStateOf("") }
    // The ISBN is not a state holder and cannot be edited here; it only keys the lookup below.
    val isbnFixed = item.isbn

    /** 归档大图 URL；大图为空时用 item.cover 兜底 */
    val imagesLargeUrl = remember(item) {
        // Uses imagesLarge only when it has non-blank text, otherwise cover, which may itself be
        // null. For example, imagesLarge "  " with cover "c.jpg" gives "c.jpg".
        mutableStateOf(item.imagesLarge?.takeIf { it.isNotBlank() } ?: item.cover)
    }
    /** 用户新选的图片 URI */
    val uploadedImageUri = remember { mutableStateOf<Uri?>(null) }
    /** 上传成功后的图片 URL */
    val uploadedImageUrl = remember { mutableStateOf<String?>(null) }


    /** 是否正在加载详情 */
    val isLoading = remember { mutableStateOf(true) }
    /** 是否正在保存 */
    val isSaving = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // This scope is handed to the content so that saving and uploading can launch coroutines tied
    // to this dialog's lifetime.
    val scope = rememberCoroutineScope()
    val isbnRepository = remember { IsbnRepository() }
    val imageUploadRepository = remember { ImageUploadRepository() }

    // Runs on entry and again only when the ISBN changes. A new item with the same ISBN resets the
    // holders above to that item's values but does not repeat the lookup.
    LaunchedEffect(isbnFixed) {
        isLoading.value = true
        val result = isbnRepository.getByIsbnResult(isbnFixed)
        if (result.isSuccess) {
            val e = result.getOrThrow()
            bookTitle.value = e.title
            author.value = e.author ?: ""
            publisher.value = e.publisher ?: ""
            // The publication date is trimmed, and a null date becomes an empty string.
            publicationDate.value = e.pubDate?.trim().orEmpty()
            price.value = e.price?.toString() ?: ""
            manualPricing.value = e.humanPrice?.toString() ?: ""
            jointVenturePrice.value = e.bsMinPrice?.toString() ?: ""
            marketingTrend.value = e.marketingTrend ?: ""
            kfzStock.value = e.kfzStock?.toString() ?: ""
            kfzSoldRate.value = e.kfzSoldRate?.toString() ?: ""
            kfzSellShopCount.value = e.kfzSellShopCount?.toString() ?: ""
            kfzSoldAvgPrice.value = e.kfzSoldAvgPrice?.toString() ?: ""
            kfzSellAvgPrice.value = e.kfzSellAvgPrice?.toString() ?: ""
            kfzLastSoldDay.value = e.kfzLastSoldDay ?: ""
            lastSaleDay.value = e.lastSaleDay ?: ""
            // Same fallback as the initial value, plus one extra step. If imagesLarge is blank and
            // cover is null, the current URL is kept instead of being cleared.
            imagesLargeUrl.value =
                e.imagesLarge?.takeIf { it.isNotBlank() } ?: e.cover ?: imagesLargeUrl.value
        } else {
            // When the lookup fails, every field is set back to the item's values. Fields that
            // only the cloud supplies are emptied, so stale data from an earlier lookup cannot
            // remain.
            bookTitle.value = item.title
            author.value = item.author ?: ""
            publisher.value = item.publisher ?: ""
            publicationDate.value = ""
            price.value = item.price?.toString() ?: ""
            manualPricing.value = ""
            jointVenturePrice.value = item.bsMinPrice?.toString() ?: ""
            marketingTrend.value = ""
            kfzStock.value = ""
            kfzSoldRate.value = ""
            kfzSellShopCount.value = ""
            kfzSoldAvgPrice.value = ""
            kfzSellAvgPrice.value = ""
            kfzLastSoldDay.value = ""
            lastSaleDay.value = ""
            imagesLargeUrl.value = item.imagesLarge?.takeIf { it.isNotBlank() } ?: item.cover
        }
        // Cleared after either branch, so the form leaves its loading state whether or not the
        // lookup succeeded.
        isLoading.value = false
    }

    // Back presses and outside taps are ignored while isSaving is true, so a save in progress
    // cannot be abandoned. Turning off the platform default width lets the content choose its own
    // width.
    Dialog(
        onDismissRequest = {
            if (!isSaving.value) onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The call's result is invoked immediately by the trailing parentheses. The content
        // receives the same state holders, so its edits change the values this composable holds.
        InventoryItemArchiveEditDialogContent(
            item = item,
            isSaving = isSaving,
            isLoading = isLoading,
            bookTitle = bookTitle,
            price = price,
            author = author,
            publisher = publisher,
            publicationDate = publicationDate,
            isbnFixed = isbnFixed,
            jointVenturePrice = jointVenturePrice,
            manualPricing = manualPricing,
            imagesLargeUrl = imagesLargeUrl,
            marketingTrend = marketingTrend,
            uploadedImageUri = uploadedImageUri,
            uploadedImageUrl = uploadedImageUrl,
            scope = scope,
            context = context,
            kfzStock = kfzStock,
            kfzSoldRate = kfzSoldRate,
            kfzSellShopCount = kfzSellShopCount,
            kfzSoldAvgPrice = kfzSoldAvgPrice,
            kfzSellAvgPrice = kfzSellAvgPrice,
            kfzLastSoldDay = kfzLastSoldDay,
            lastSaleDay = lastSaleDay,
            imageUploadRepository = imageUploadRepository,
            isbnRepository = isbnRepository,
            onSaved = onSaved,
            onDismiss = onDismiss,
        )()
    }
}


/**
 * Shows a label in a fixed 100dp column and its value in the rest of the row. Long values wrap and
 * do not push the label aside.
 */
@Composable
internal fun ReadOnlyLabelValueRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.width(100.dp),
            fontWeight = FontWeight.Medium,
            fontSize = 18.sp
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color.DarkGray,
            fontSize = 14.sp
        )
    }
}

/**
 * A controlled row in which the caller owns the text. Every keystroke and the clear button both go
 * through onValueChange.
 */
@Composable
internal fun ArchivePriceRow(label: String, value: String, onValueChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.width(100.dp),
            fontWeight = FontWeight.Medium,
            fontSize = 18.sp
        )
        // Remembered separately in each row, so focusing one price field highlights only its own
        // border.
        val isPriceFocused = remember { mutableStateOf(false) }
        // Weight 2 takes the space left after the fixed label and the optional clear button.
        Box(
            modifier = Modifier
                .weight(2f)
                .height(26.dp)
                .border(1.dp, if (isPriceFocused.value) Color(0xFF2196F3) else Color.Gray, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.CenterStart
        ) {
            // The decimal keyboard type only chooses the on-screen keyboard. Input is not filtered
            // here, so any pasted text reaches onValueChange as is.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                    .onFocusChanged { isPriceFocused.value = it.isFocused },
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp, lineHeight = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
        // The clear button exists only while there is text, so the field widens when it is emptied
        // and narrows again once text is typed.
        if (value.isNotEmpty()) {
            IconButton(
                onClick = { onValueChange("") },
                modifier = Modifier.size(26.dp)
            ) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Rounded.Cancel,
                    contentDescription = "Clear",
                    tint = Color.Gray
                )
            }
        }
    }
}
