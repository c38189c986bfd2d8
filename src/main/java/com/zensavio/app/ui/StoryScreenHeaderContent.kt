package com.zensavio.app.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zensavio.app.viewmodel.StoryViewModel

/**
 * One-line heading of the chapter buttons in the saves panel, with the number of chapters found.
 */
@Composable
fun StoryScreenHeaderContent(viewModel: StoryViewModel) {
    // The count is read from chapters.size each time this composes, and maxLines = 1 keeps the
    // heading on a single line.
    Text("章节跳转 (${viewModel.chapters.size})", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}
