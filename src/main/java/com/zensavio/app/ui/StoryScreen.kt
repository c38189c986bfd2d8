package com.zensavio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import java.io.File

// Draws the background for a story scene: a plain black fill, a drawable resource,
// or an image file from the story directory.
@Composable
fun StoryBackground(bgId: String, alpha: Float, storyDir: File?) {
    // The literal "empty" is checked first, so it never becomes a file name.
    if (bgId == "empty") {
        // Обычный черный фон
        Box(modifier = Modifier.fillMaxSize().background(Color.Black).alpha(alpha))
    } else {
        // Логика загрузки картинки
        val isResId = bgId.toIntOrNull() != null
        // Any bgId that parses as an Int is treated as a drawable resource id, so a file name like
        // "12" never reaches the file branch.
        if (isResId) {
            Image(
                painter = painterResource(id = bgId.toInt()),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(alpha),
                contentScale = ContentScale.Crop
            )
        } else if (storyDir != null) {
            // Keyed on bgId only, so a different storyDir with the same bgId reuses the cached
            // bitmap; a file that fails to decode stays null until bgId changes.
            val bitmap = remember(bgId) {
                val file = File(storyDir, bgId)
                BitmapFactory.decodeFile(file.absolutePath)
            }
            // A missing or undecodable file draws nothing, leaving whatever is behind visible
            // instead of black.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().alpha(alpha),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
