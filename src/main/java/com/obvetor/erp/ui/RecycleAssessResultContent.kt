/*
 * Renders an assessment result as a vertical column: an optional colour swatch, labelled rows
 * showing "-" for missing values, a coloured recycle verdict and an optional tappable cover image.
 * Optional sections are emitted only when their field is present, so the height varies with the
 * data. Rows go through InfoRow and the cover through ClickableAsyncImage.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvetor.erp.model.AssessResult

@Composable
internal fun RecycleAssessResultContent(result: AssessResult) {
    Column(
        modifier = Modifier
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole colour block, label included, is skipped when color is null; a non-null but
        // unparseable string still shows the block with a grey swatch.
        result.color?.let { colorHex ->
            // 无法解析的颜色值回退为灰色
            val bookColor = try {
                // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException otherwise, which the catch turns into grey.
                Color(android.graphics.Color.parseColor(colorHex))
            } catch (e: Exception) {
                Color.Gray
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "颜色",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .background(bookColor, RoundedCornerShape(4.dp))
                        .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                )
            }
        }
        // Text fields use takeIf, so null, empty and whitespace-only values all render as "-".
        InfoRow("书名", result.title.takeIf { !it.isNullOrBlank() } ?: "-")
        // Numeric fields fall back only on null, so a zero price still prints through toString.
        InfoRow("价格", result.price?.toString() ?: "-")
        InfoRow("作者", result.author.takeIf { !it.isNullOrBlank() } ?: "-")

        InfoRow("出版社", result.publisher.takeIf { !it.isNullOrBlank() } ?: "-")
        InfoRow("出版日期", result.pubDate.takeIf { !it.isNullOrBlank() } ?: "-")
        InfoRow("ISBN", result.isbn.takeIf { !it.isNullOrBlank() } ?: "-")

        InfoRow("售价", result.humanPrice?.toString() ?: "-")
        // Unlike the other rows, the trend row is left out entirely when null or blank rather than
        // shown as "-".
        result.marketingTrend?.takeIf { it.isNotBlank() }?.let { trend ->
            InfoRow("市场趋势", trend)
        }
        // A null recycle flag shows no verdict here, while RecycleAssessDoneAction speaks 不要 for
        // it.
        result.recycle?.let { recycle ->
            Text(
                text = if (recycle) "【回收】" else "【不要】",
                modifier = Modifier.padding(top = 8.dp),
                color = if (recycle) Color(0xFF4CAF50) else Color(0xFFE53935),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The spacer sits inside the let, so no gap is added when there is no image URL.
        result.imagesLarge?.takeIf { it.isNotBlank() }?.let { largeUrl ->
            Spacer(Modifier.height(8.dp))
            // heightIn caps the cover at 200dp, and ContentScale.Fit keeps its aspect ratio within
            // that box.
            ClickableAsyncImage(
                imageUrl = largeUrl,
                contentDescription = "封面",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 200.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
