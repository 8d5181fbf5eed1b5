/*
 * Lays out a form column for a book product's details, where every field is a caller-owned
 * MutableState that this code reads through .value and writes back on each edit. A green button at
 * the top passes the camera permission launcher, the current permission flag, the temp image file,
 * the camera launcher and a setter for cameraImageUriForOcr to launchOcrCamera. While
 * isOcrProcessing is true, that button is disabled and shows a spinner. Below it come editable
 * rows for title, price, author, publisher, publication date and ISBN, then the selling price as
 * read-only text. The last row is a manual price that is filtered as it is typed and can be
 * stepped down or up by one.
 */
package com.obvetor.erp.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.obvetor.erp.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex

/**
 * State is hoisted to the caller, so values survive recomposition here and the parent sees every
 * edit at once. The function holds no state of its own beyond the two focus flags.
 */
@Composable
internal fun ColumnScope.ProductArchiveColumnContent(
    context: Context,
    tempOcrImageFile: File,
    ocrCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    coroutineScope: CoroutineScope,
    ocrPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isOcrProcessing: MutableState<Boolean>,
    hasCameraPermissionForOcr: MutableState<Boolean>,
    cameraImageUriForOcr: MutableState<Uri?>,
    snackbarHostState: SnackbarHostState,
    bookTitle: MutableState<String>,
    price: MutableState<String>,
    author: MutableState<String>,
    publisher: MutableState<String>,
    publicationDate: MutableState<String>,
    isbn: MutableState<String>,
    jointVenturePrice: MutableState<String>,
    manualPricing: MutableState<String>
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // hasCameraPermissionForOcr.value is read when the button is clicked, not when it is
        // composed, so a permission granted after composition is still seen. The lambda is the
        // only place in this file that writes cameraImageUriForOcr.
        Button(
            onClick = {
                launchOcrCamera(
                    ocrPermissionLauncher,
                    hasCameraPermissionForOcr.value,
                    context,
                    tempOcrImageFile,
                    ocrCameraLauncher,
                    { cameraImageUriForOcr.value = it },
                    coroutineScope,
                    snackbarHostState
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            enabled = !isOcrProcessing.value,
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF07C160)
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),

            content = {
                OcrButtonContent(isOcrProcessing)
            }
        )

        Spacer(Modifier.height(8.dp))

        // Row 1: Book Title
        BookTitleMultiLineRow(
            stringResource(R.string.book_title),
            bookTitle.value,
            { bookTitle.value = it }
        )

        // Row 2: Price
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The fixed 100.dp label width matches the other labels in this file, so the input
            // columns start at the same x position.
            Text(
                text = stringResource(R.string.price),
                modifier = Modifier.width(100.dp),
                color = Color.Unspecified,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )

            // This flag is remembered at this call site and updated only by onFocusChanged. It
            // drives the border colour: blue while the field is focused, grey otherwise.
            val isPriceFocused = remember { mutableStateOf(false) }
            // This box is the only weighted child in the row, so it takes all the width left after
            // the 100.dp label whatever the weight value is.
            Box(
                modifier = Modifier
                    .weight(2f)
                    .height(26.dp)
                    .border(
                        width = 1.dp,
                        color = if (isPriceFocused.value) Color(0xFF2196F3) else Color.Gray,
                        shape = RoundedCornerShape(4.dp)
                    )
                    .background(Color.Transparent, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Unlike the manual price, this field has no input filter. The Decimal keyboard is
                // only a hint, so pasted or typed text of any kind is stored as is.
                BasicTextField(
                    value = price.value,
                    onValueChange = { price.value = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .onFocusChanged { focusState ->
                            isPriceFocused.value = focusState.isFocused
                        },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color.Black,
                        fontSize = 14.sp,
                        lineHeight = 14.sp
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    decorationBox = { innerTextField ->
                        PriceFieldDecoration(price, innerTextField)
                    }
                )
            }
        }

        // Each of the four rows below writes its new text straight into the matching state, with
        // no validation.
        CompactProductInfoRow(
            stringResource(R.string.author),
            author.value,
            { author.value = it }
        )
        CompactProductInfoRow(
            stringResource(R.string.publisher),
            publisher.value,
            { publisher.value = it }
        )
        CompactProductInfoRow(
            stringResource(R.string.publication_date),
            publicationDate.value,
            { publicationDate.value = it }
        )
        CompactProductInfoRow(
            stringResource(R.string.isbn),
            isbn.value,
            { isbn.value = it }
        )

        // Selling price (read-only)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "售价",
                modifier = Modifier.width(100.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
            // ifBlank also treats whitespace-only values as unset, showing the grey placeholder.
            // The colour check uses isNotBlank, so it agrees with that. Nothing in this file
            // writes jointVenturePrice.
            Text(
                text = jointVenturePrice.value.ifBlank { "未设置" },
                modifier = Modifier.weight(1f),
                color = if (jointVenturePrice.value.isNotBlank()) Color.Black else Color.Gray,
                fontSize = 14.sp
            )
        }

        // Manual pricing with decrement / increment buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.manual_pricing),
                modifier = Modifier.width(100.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )

            // The current value is parsed, and empty or unparsable text such as a lone "." counts
            // as 0. The result is clamped at 0 and written back without ".0" when it is whole. For
            // example, "3" becomes 2.0 and then "2", "2.5" becomes "1.5", and "0.5" goes to -0.5,
            // is clamped to 0 and becomes "0". Values outside the Int range fail the toInt
            // comparison and fall back to Double.toString.
            TextButton(
                onClick = {
                    val current = manualPricing.value.toDoubleOrNull() ?: 0.0
                    val newValue = (current - 1.0).coerceAtLeast(0.0)
                    manualPricing.value =
                        if (newValue == newValue.toInt().toDouble()) newValue.toInt().toString()
                        else newValue.toString()
                },
                modifier = Modifier
                    .size(26.dp)
                    .padding(0.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF2196F3)),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("-")
            }

            // This is a separate focus flag for the manual price border, kept apart from the price
            // one so each field highlights on its own.
            val isManualPricingFocused = remember { mutableStateOf(false) }
            // As the only weighted child, this box fills the space between the label and the two
            // fixed 26.dp buttons.
            Box(
                modifier = Modifier
                    .weight(0.6f)
                    .height(26.dp)
                    .border(
                        width = 1.dp,
                        color = if (isManualPricingFocused.value) Color(0xFF2196F3) else Color.Gray,
                        shape = RoundedCornerShape(4.dp)
                    )
                    .background(Color.Transparent, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center
            ) {
                BasicTextField(
                    value = manualPricing.value,
                    onValueChange = { newValue ->
                        // Accept only empty input or a plain decimal number
                        if (newValue.isEmpty() || Regex("^\\d*\\.?\\d*$").matches(newValue)) {
                            manualPricing.value = newValue
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .onFocusChanged { focusState ->
                            isManualPricingFocused.value = focusState.isFocused
                        },
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color.Black,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 14.sp
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    decorationBox = { innerTextField ->
                        ManualPricingFieldDecoration(manualPricing, innerTextField)
                    }
                )
            }

            // This mirrors the minus button but has no upper bound. An empty field becomes "1",
            // "1.5" becomes "2.5", and "4" becomes "5". Non-whole sums are shown through
            // Double.toString, so binary rounding digits can appear.
            IconButton(
                onClick = {
                    val current = manualPricing.value.toDoubleOrNull() ?: 0.0
                    val newValue = 1.0 + current
                    manualPricing.value =
                        if (newValue == newValue.toInt().toDouble()) newValue.toInt().toString()
                        else newValue.toString()
                },
                modifier = Modifier.size(26.dp)
            ) {
                Text("+")
            }
        }
    }
}

/** The OCR button's label, or a spinner while the captured page is being recognised. */
@Composable
private fun OcrButtonContent(isOcrProcessing: MutableState<Boolean>) {
    // This is emitted inside the Button's content row, so the spinner, spacer and text are laid
    // out side by side. White is used to contrast with the green container.
    if (isOcrProcessing.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "识别中...", color = Color.White, fontSize = 14.sp)
    } else {
        Text(text = "拍照识别版权页", color = Color.White, fontSize = 14.sp)
    }
}

/** Centres the price text in its box; while it is empty a grey hint says OCR can fill it. */
@Composable
private fun PriceFieldDecoration(price: MutableState<String>, innerTextField: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The hint is composed before innerTextField, so the editable text is drawn on top of it.
        // The hint disappears as soon as price holds any character, including a space.
        if (price.value.isEmpty()) {
            Text(text = "OCR识别", color = Color.Gray, fontSize = 14.sp)
        }
        innerTextField()
    }
}

/** Centres the manual price in its box; a grey 0 stands for the empty field. */
@Composable
private fun ManualPricingFieldDecoration(manualPricing: MutableState<String>, innerTextField: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A grey "0" is shown for an empty field, which matches how the minus and plus buttons
        // treat empty text as 0.
        if (manualPricing.value.isEmpty()) {
            Text(text = "0", color = Color.Gray, fontSize = 14.sp)
        }
        innerTextField()
    }
}
