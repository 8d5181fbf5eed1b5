/*
 * Renders a book entry form in Compose: a camera OCR button above editable rows for title, price,
 * author, publisher, publication date and ISBN. Every form value lives in a MutableState passed
 * into the constructor, so the composable reads it on each recomposition and writes each edit
 * straight back, and whoever owns those states sees the change. Pressing the button hands the
 * launchers, temp file, permission flag and snackbar host to launchOcrCamera. isOcrProcessing is
 * only read here: while it is true the button is disabled and shows a spinner instead of its
 * label.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.R
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Card content with the OCR camera button and the book information fields.
 */
class OcrColumnContent(
    private val context: Context,
    private val tempOcrImageFile: File,
    private val ocrCameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val ocrPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isOcrProcessing: MutableState<Boolean>,
    private val hasCameraPermissionForOcr: MutableState<Boolean>,
    private val cameraImageUriForOcr: MutableState<Uri?>,
    private val snackbarHostState: SnackbarHostState,
    private val bookTitle: MutableState<String>,
    private val price: MutableState<String>,
    private val author: MutableState<String>,
    private val publisher: MutableState<String>,
    private val publicationDate: MutableState<String>,
    private val isbn: MutableState<String>
) {
    /**
     * Declared as an operator so a caller can use the object like a function inside a column,
     * passing its own ColumnScope. Each call reads the current value of every state holder, so
     * recomposition follows any change to them.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Runs the body with the given ColumnScope as receiver; the inner Column then supplies its
        // own scope to the form rows.
        columnScope.run {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reading isOcrProcessing.value during composition subscribes this block to it, so
                // flipping the flag recomposes the button's enabled state and label together.
                val isLoading = isOcrProcessing.value
                // The click lambda is rebuilt only when one of these five keys changes.
                // hasCameraPermissionForOcr is not a key, but its .value is read inside the lambda
                // at click time, so a permission granted after the lambda was created is still
                // seen.
                val onOcrClick = remember(
                    context,
                    tempOcrImageFile,
                    ocrCameraLauncher,
                    coroutineScope,
                    ocrPermissionLauncher
                ) {
                    {
                        // The permission flag goes in as a Boolean snapshot taken at the moment of
                        // the click. The setter lambda lets launchOcrCamera store a Uri in
                        // cameraImageUriForOcr without being handed the MutableState itself.
                        launchOcrCamera(
                            ocrPermissionLauncher = ocrPermissionLauncher,
                            hasCameraPermissionForOcr = hasCameraPermissionForOcr.value,
                            context = context,
                            tempOcrImageFile = tempOcrImageFile,
                            ocrCameraLauncher = ocrCameraLauncher,
                            setCameraImageUriForOcr = { cameraImageUriForOcr.value = it },
                            coroutineScope = coroutineScope,
                            snackbarHostState = snackbarHostState
                        )
                    }
                }

                // When enabled is false, clicks are not delivered, so a second OCR launch cannot
                // start while isLoading is true. Zero vertical content padding leaves the full
                // 44dp height for the label row.
                Button(
                    onClick = onOcrClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    // The loading branch swaps the label for an 18dp spinner plus text, both sized
                    // to sit inside the 44dp button.
                    if (isLoading) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "인식 중...",
                                color = Color.White,
                                fontSize = 14.sp
                            )
                        }
                    } else {
                        Text(
                            text = "OCR 사용하기",
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The title uses the multi-line row, so long titles can wrap instead of being cut
                // to one line.
                BookTitleMultiLineRow(
                    label = stringResource(R.string.book_title),
                    value = bookTitle.value,
                    onValueChange = { bookTitle.value = it }
                )

                // Unlike the other fields, price is laid out inline, with a decimal keyboard, a
                // border coloured by focus and a placeholder hint.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label keeps a fixed 100dp width. The Box beside it is the only weighted
                    // child, so it takes all the width that remains in the row.
                    Text(
                        text = stringResource(R.string.price),
                        modifier = Modifier.width(100.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Focus state is local to this row and remembered across recompositions. It
                    // starts false again if the row leaves composition. borderColor is recomputed
                    // from it on every recomposition.
                    val isFocused = remember { mutableStateOf(false) }
                    val borderColor = if (isFocused.value) Color(0xFF2196F3) else Color.Gray
                    Box(
                        modifier = Modifier
                            .weight(2f)
                            .height(26.dp)
                            .border(1.dp, borderColor, RoundedCornerShape(4.dp))
                            .background(Color.Transparent, shape = RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The decimal keyboard type only hints which keys to show; any string is
                        // accepted and stored in price unchanged, including an empty one.
                        // lineHeight equals fontSize so a single line fits in the 26dp box.
                        BasicTextField(
                            value = price.value,
                            onValueChange = { price.value = it },
                            modifier = Modifier
                                .fillMaxSize()
                                .onFocusChanged { isFocused.value = it.isFocused },
                            textStyle = TextStyle(fontSize = 14.sp, lineHeight = 14.sp, color = Color.Black),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            decorationBox = { innerTextField ->
                                if (price.value.isEmpty()) {
                                    // The hint is composed only while price is empty, so it
                                    // disappears as soon as one character is typed, and it comes
                                    // back if the field is cleared.
                                    Text(
                                        text = "OCR 사용",
                                        color = Color.Gray,
                                        fontSize = 14.sp,
                                        lineHeight = 14.sp
                                    )
                                }
                                innerTextField()
                            }
                        )
                    }
                }

                // Author, publisher, publication date and ISBN share the compact row. Each one
                // binds its own state holder and writes edits straight back with no validation.
                CompactProductInfoRow(
                    label = stringResource(R.string.author),
                    fieldValue = author.value,
                    onValueChange = { author.value = it }
                )

                CompactProductInfoRow(
                    label = stringResource(R.string.publisher),
                    fieldValue = publisher.value,
                    onValueChange = { publisher.value = it }
                )

                CompactProductInfoRow(
                    label = stringResource(R.string.publication_date),
                    fieldValue = publicationDate.value,
                    onValueChange = { publicationDate.value = it }
                )

                // ISBN is stored as plain text like the fields above it; no format or length check
                // is applied here.
                CompactProductInfoRow(
                    label = stringResource(R.string.isbn),
                    fieldValue = isbn.value,
                    onValueChange = { isbn.value = it }
                )
            }
        }
    }
}
