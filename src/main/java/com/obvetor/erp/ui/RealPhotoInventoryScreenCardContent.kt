/*
 * Builds the entry card for one stocked book: a location code with a scan button, stock quantity
 * and manual price side by side, and a row of condition grades. Each field reads one of the
 * MutableState values handed to the card class and writes edits straight back into it, so the
 * owner of those states sees every change at once. All three text fields go through
 * LabeledInputRow, which passes each edit through stripPdaTypingControlChars and wraps the field
 * modifier with pdaSafeScanFieldPreview. Focusing the location field sets pdaTargetIsIsbn to
 * false, and pressing its scan button sets showLocationScanner to true; the grade row uses
 * clickable chips instead of typing.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

/**
 * Holds no state of its own: every value shown or edited lives in the six MutableState objects
 * passed in, which the caller owns.
 */
class RealPhotoInventoryScreenCardContent(
    private val locationCode: MutableState<String>,
    private val showLocationScanner: MutableState<Boolean>,
    private val pdaTargetIsIsbn: MutableState<Boolean>,
    private val stockQuantity: MutableState<String>,
    private val manualPricing: MutableState<String>,
    private val condition: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp, 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The focus callback only acts on gaining focus; losing focus leaves pdaTargetIsIsbn
            // as it is, so it stays false until other code sets it back to true.
            LocationCodeInputRow(
                label = "库位号",
                value = locationCode.value,
                onValueChange = { locationCode.value = it },
                onScanClick = { showLocationScanner.value = true },
                onFocusChanged = { focused -> if (focused) pdaTargetIsIsbn.value = false }
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both fields get weight 1f, so they split the row width equally after the 8dp
                // gap.
                StockQuantityInputRow(
                    label = "库存",
                    value = stockQuantity.value,
                    onValueChange = { stockQuantity.value = it },
                    modifier = Modifier.weight(1f)
                )
                ManualPricingInputRow(
                    label = stringResource(R.string.manual_pricing),
                    value = manualPricing.value,
                    onValueChange = { manualPricing.value = it },
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The chip whose text equals the current value exactly is highlighted; a value outside
            // conditionOptions, such as an empty string, leaves no chip selected.
            ConditionSelectRow(
                label = "品相",
                value = condition.value,
                onValueChange = { condition.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/** A label above a bordered one-line field, with an optional button after the field. */
@Composable
private fun LabeledInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onFocusChanged: (Boolean) -> Unit = {},
    trailing: @Composable () -> Unit = {}
) {
    Column(modifier = modifier) {
        Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field shows only what the caller stores back into its state, so text removed by
            // stripPdaTypingControlChars never appears in the field.
            BasicTextField(
                value = value,
                onValueChange = { onValueChange(stripPdaTypingControlChars(it)) },
                modifier = pdaSafeScanFieldPreview(
                    Modifier
                        .weight(1f)
                        .height(32.dp)
                        .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 6.dp)
                        .onFocusChanged { onFocusChanged(it.isFocused) }
                ),
                singleLine = true,
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
            )
            // The field has weight 1f, so any trailing content keeps its own size and the field
            // takes the remaining width.
            trailing()
        }
    }
}

@Composable
private fun LocationCodeInputRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onScanClick: () -> Unit,
    onFocusChanged: (Boolean) -> Unit
) {
    LabeledInputRow(label, value, onValueChange, Modifier.fillMaxWidth(), onFocusChanged = onFocusChanged) {
        // The button is 32dp square, the same height as the field beside it.
        IconButton(onClick = onScanClick, modifier = pdaScanExcludeFromFocus(Modifier.size(32.dp))) {
            ScanIconContent()
        }
    }
}

@Composable
private fun StockQuantityInputRow(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    // Only the keyboard type differs from the pricing row; the text still reaches stockQuantity as
    // typed, after stripPdaTypingControlChars.
    LabeledInputRow(label, value, onValueChange, modifier, KeyboardType.Number)
}

@Composable
private fun ManualPricingInputRow(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    // A decimal keyboard allows a fractional price; the value is kept as a String, and no number
    // is parsed in this file.
    LabeledInputRow(label, value, onValueChange, modifier, KeyboardType.Decimal)
}

// Book condition grades offered; a saved record resets the choice to 85品.
private val conditionOptions = listOf("全新", "95品", "9品", "85品", "8品", "7品")

/**
 * Each grade is drawn as a bordered text chip, and clicking one passes that option's text to
 * onValueChange. For example, tapping "9品" sets the condition to "9品", and on the next composition
 * that chip turns blue.
 */
@Composable
private fun ConditionSelectRow(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            conditionOptions.forEach { option ->
                val selected = option == value
                // Border and background are applied before clickable and padding, so the click
                // area and the drawn shape both include the chip's padding. A selected chip gets a
                // blue border, a light blue fill and blue text; the others get a gray border, no
                // fill and black text.
                Text(
                    text = option,
                    modifier = Modifier
                        .border(1.dp, if (selected) Color(0xFF2196F3) else Color.Gray, RoundedCornerShape(4.dp))
                        .background(if (selected) Color(0xFFE3F2FD) else Color.Transparent, RoundedCornerShape(4.dp))
                        .clickable { onValueChange(option) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (selected) Color(0xFF2196F3) else Color.Black,
                    fontSize = 14.sp
                )
            }
        }
    }
}
