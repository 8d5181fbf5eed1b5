package com.obvetor.erp.util

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * 使用 IconFont 图标的便捷 Composable 函数
 *
 * @param iconChar 图标字符（如 IconFont.SCAN_CODE）
 * @param modifier 修饰符
 * @param fontSize 字体大小
 * @param color 图标颜色
 */
@Composable
fun IconFontIcon(
    iconChar: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 24.sp,
    color: Color = Color.Unspecified
) {
    // Each icon remembers its own lookup, so the resource is resolved once per icon, not once per
    // app.
    val iconFontFamily = IconFont.getIconFontFamily()

    // Without the font, iconChar is drawn with the default font.
    Text(
        text = iconChar,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontFamily = iconFontFamily ?: FontFamily.Default
    )
}
