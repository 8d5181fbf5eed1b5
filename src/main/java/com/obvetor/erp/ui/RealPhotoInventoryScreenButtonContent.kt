/*
 * Draws the inside of the save-and-upload button. It shows a white 18dp spinner while the shared
 * isUploadingImages flag is true, and otherwise a check icon, a gap and the label. The flag is
 * read through MutableState, so when other code sets it, this content recomposes and swaps between
 * the two looks.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class RealPhotoInventoryScreenButtonContent(private val isUploadingImages: MutableState<Boolean>) {
    @Composable

    operator fun invoke(rowScope: RowScope) {
        // Reading .value here subscribes this composable to the flag, which is what makes the
        // spinner appear and disappear without any extra wiring.
        if (isUploadingImages.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "保存",
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            // The 6dp gap is only needed in the idle branch, where an icon and text sit side by
            // side.
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "入库并上书",
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }

}
