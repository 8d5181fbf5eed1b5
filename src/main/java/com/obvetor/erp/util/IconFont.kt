/*
 * Looks up a font resource named iconfont at runtime and wraps it in a FontFamily for icon glyphs
 * such as SCAN_CODE. It returns null when the resource is absent or when loading throws.
 * IconFontIcon calls it on each composition and uses the default family when it gets null, so a
 * missing font shows a plain-text glyph instead of failing.
 */
package com.obvetor.erp.util

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * IconFont 图标字体工具类
 * 用于加载和使用图标字体文件
 */
object IconFont {
    // 图标字符常量
    const val SCAN_CODE = "\ue6b9" // 扫码图标

    /**
     * 获取 IconFont 字体族
     * 如果字体文件存在，返回 FontFamily；否则返回 null
     */
    @Composable
    fun getIconFontFamily(): FontFamily? {
        val context = LocalContext.current

        // remember has no keys, so the lookup runs once per call site in the composition, and
        // later recompositions reuse the result, including a null.
        return remember {
            try {
                // 尝试加载字体文件
                // 注意：文件名必须是 iconfont.ttf，且放在 res/font/ 目录
                val fontResId = context.resources.getIdentifier(
                    "iconfont",
                    "font",
                    context.packageName
                )

                // getIdentifier returns 0 when no resource with that name and type exists in the
                // app's package.
                if (fontResId != 0) {
                    FontFamily(
                        Font(
                            resId = fontResId,
                            weight = FontWeight.Normal,
                            style = FontStyle.Normal
                        )
                    )
                } else {
                    // 字体文件不存在，返回 null
                    Log.w("IconFont", "未找到 iconfont 字体文件，请将 iconfont.ttf 放在 app/src/main/res/font/ 目录")
                    null
                }
            } catch (e: Exception) {
                // Any exception during the lookup is logged and turned into null, so callers only
                // ever have to handle a missing family.
                Log.e("IconFont", "加载 IconFont 字体失败: ${e.message}", e)
                null
            }
        }
    }
}
