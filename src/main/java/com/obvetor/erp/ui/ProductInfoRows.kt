package com.obvetor.erp.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A label and a one-line editable box, for the product forms' short fields. */
@Composable
fun CompactProductInfoRow(
    label: String,
    fieldValue: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    ProductInfoRow(label, fieldValue, onValueChange, keyboardType, singleLine = true)
}

/** A label and an editable box that grows to several lines, for long book titles. */
@Composable
fun BookTitleMultiLineRow(label: String, value: String, onValueChange: (String) -> Unit) {
    ProductInfoRow(label, value, onValueChange, KeyboardType.Text, singleLine = false)
}

@Composable
private fun ProductInfoRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    singleLine: Boolean
) {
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
        val focused = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .weight(1f)
                .then(if (singleLine) Modifier.height(26.dp) else Modifier.heightIn(min = 26.dp))
                .border(1.dp, if (focused.value) Color(0xFF2196F3) else Color.Gray, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .then(if (singleLine) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                    .onFocusChanged { focused.value = it.isFocused },
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = singleLine
            )
        }
    }
}
