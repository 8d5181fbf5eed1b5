/*
 * Holds the two building blocks of the stock-in and manual stock-out pages: the scan text field
 * and the list row. InventoryScanField reports focus upward so the page knows which field a
 * hardware scan belongs to. It also passes every edit through stripPdaTypingControlChars before
 * the page sees it. InventoryItemRow only displays an InventoryItem and reports intents. Whoever
 * owns the list applies the new quantity or removal, and the row is redrawn from the updated item.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.model.InventoryItem

/**
 * 入库 / 手工出库共用的扫码输入框：获得焦点时告知页面（PDA 扫码落到该框），
 * 尾部相机按钮打开扫码，键盘 Done = 提交本框内容。
 */
@Composable
internal fun InventoryScanField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    onFocused: () -> Unit,
    onCameraClick: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    // The optional focusRequester is attached before onFocusChanged. onFocused fires each time the
    // field gains focus, not only the first time.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(stripPdaTypingControlChars(it)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        trailingIcon = {
            IconButton(onClick = onCameraClick, modifier = pdaScanExcludeFromFocus(Modifier)) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = "扫码", tint = Color(0xFF0F766E))
            }
        },
        modifier = pdaSafeScanFieldPreview(
            modifier
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { if (it.isFocused) onFocused() }
        )
    )
}

/**
 * 入库 / 手工出库列表的一行：书名、ISBN、定价、库位，右侧数量 -/+ 与删除。
 * 数量为 1 时减号不可用（删除走删除按钮）；[onClick] 为空时整行不可点。
 */
@Composable
internal fun InventoryItemRow(
    item: InventoryItem,
    onQuantityChange: (Int) -> Unit,
    onRemove: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // Without onClick the card gets no clickable modifier at all, so it has no ripple or click
    // semantics.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text take the width left over after the three fixed 36dp buttons
            // and the 32dp count.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = "ISBN: ${item.isbn}", color = Color.Gray, fontSize = 13.sp)
                // A null price or location shows as "-".
                Text(
                    text = "定价: ${item.price ?: "-"}    库位: ${item.location ?: "-"}",
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }
            // The minus button stops at 1: from 2 it sends 1 and then disables, so removal only
            // happens through the delete button. DecreaseQuantityLabel greys out at the same
            // bound.
            IconButton(
                onClick = { onQuantityChange(item.quantity - 1) },
                enabled = item.quantity > 1,
                modifier = pdaScanExcludeFromFocus(Modifier.size(36.dp))
            ) {
                DecreaseQuantityLabel(item)
            }
            // The count sits in a fixed 32dp slot, so the buttons around it keep their place as
            // the number grows, within what that width can show.
            Text(
                text = item.quantity.toString(),
                modifier = Modifier.width(32.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // No upper limit is applied; the row just sends quantity + 1.
            IconButton(
                onClick = { onQuantityChange(item.quantity + 1) },
                modifier = pdaScanExcludeFromFocus(Modifier.size(36.dp))
            ) {
                Text("+", color = Color(0xFF2196F3), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            // onRemove is called straight away, with no confirmation step.
            IconButton(
                onClick = onRemove,
                modifier = pdaScanExcludeFromFocus(Modifier.size(36.dp))
            ) {
                Icon(Icons.Default.Delete, contentDescription = "删除", tint = Color(0xFFE53935))
            }
        }
    }
}
