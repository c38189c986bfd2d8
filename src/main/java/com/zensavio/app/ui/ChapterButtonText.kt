/*
 * Shows a chapter's title as one light-gray 14sp line, callable only inside a row via its RowScope
 * receiver.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.zensavio.app.data.Chapter

class ChapterButtonText(val chapter: Chapter) {
    @Composable
    fun RowScope.Content() {
        // Long titles are clipped at one line instead of wrapping.
        Text(chapter.title, color = Color.LightGray, fontSize = 14.sp, maxLines = 1)
    }
}
