package com.obvetor.erp.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent

/** Drops the CR / LF / tab that a scanner's keyboard wedge types after a code. */
fun stripPdaTypingControlChars(text: String): String =
    text.replace("\r", "").replace("\n", "").replace("\t", "")

/** Keys a scanner's keyboard wedge may send around a code; they must not move focus or leave the screen. */
private val pdaScanKeys = setOf(Key.Tab, Key.Back, Key.Escape)

/**
 * For scan fields: the scanner's Tab / back / escape key events are consumed before they reach the
 * field, so they neither move focus nor close the screen. Enter still runs the field's IME action.
 */
fun pdaSafeScanFieldPreview(modifier: Modifier): Modifier =
    modifier.onPreviewKeyEvent { it.key in pdaScanKeys }

/** Scan buttons never take focus, so a scan lands in the field, not on the button. */
fun pdaScanExcludeFromFocus(modifier: Modifier): Modifier =
    modifier.focusProperties { canFocus = false }

/** Screen roots take the scanner's stray back / escape / tab keys, so a scan never leaves the screen. */
fun pdaSafeScreenRoot(modifier: Modifier): Modifier =
    modifier.onPreviewKeyEvent { it.key in pdaScanKeys }
