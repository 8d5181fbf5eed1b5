/*
 * Shows an image loaded by Coil's AsyncImage and adds a click modifier only when at least one
 * callback is given.
 */
package com.obvetor.erp.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** An image loaded from a URL or Uri that reacts to clicks and long presses. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClickableAsyncImage(
    imageUrl: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null
) {
    AsyncImage(
        model = imageUrl,
        contentDescription = contentDescription,
        modifier = if (onClick != null || onLongClick != null) {
            // combinedClickable needs a non-null onClick, so a long-press-only image gets a no-op
            // tap. With neither callback, no click modifier is added at all.
            modifier.combinedClickable(onClick = { onClick?.invoke() }, onLongClick = onLongClick)
        } else {
            modifier
        },
        contentScale = contentScale
    )
}
