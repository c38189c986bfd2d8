/*
 * Suspend function object that decodes the image file at imagePath and, on success, publishes it
 * as an ImageBitmap into the shared bitmap state through setBitmap.
 */
package com.zensavio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

class AsyncImageBitmapLoad(
    private val imagePath: String,
    private val bitmap: MutableState<ImageBitmap?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        val decoded = BitmapFactory.decodeFile(imagePath)
        // Keep the current bitmap when the file cannot be decoded
        if (decoded != null) {
            setBitmap(bitmap, decoded.asImageBitmap())
        }
    }
}
