/*
 * Draws the minus sign of a quantity stepper: blue while quantity is above 1, and faded gray at 1
 * or below, the same bound at which InventoryItemRow disables the minus button.
 */
package com.obvetor.erp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun DecreaseQuantityLabel(item: com.obvetor.erp.model.InventoryItem) {
    Text(
        text = "-",
        color = if (item.quantity > 1) Color(0xFF2196F3) else Color.Gray.copy(alpha = 0.38f),
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
