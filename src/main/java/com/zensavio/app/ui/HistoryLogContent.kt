/*
 * Adds one item per dialog history entry to a lazy list, each a column with an optional bold
 * colored speaker name above white body text. The view model parses each entry's raw character
 * name into a display name and a color. An entry whose parsed name is blank shows only its text.
 * Entries are separated by a gap and a dark divider.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zensavio.app.data.DialogNode
import com.zensavio.app.viewmodel.StoryViewModel

class HistoryLogContent(
    private val historyLog: List<DialogNode>,
    private val viewModel: StoryViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Passing a null key leaves items keyed by position, so rows are identified by index
        // rather than by entry.
        scope.itemsIndexed(
            items = historyLog,
            key = null,
            itemContent = { index, logNode ->
                Column {
                    val (logCleanName, logNameColor) = viewModel.parseCharacterNameAndColor(logNode.characterName)
                    // Blank names skip both the name and its 4dp spacer, so narration-style
                    // entries start directly with text.
                    if (logCleanName.isNotBlank()) {
                        Text(
                            text = logCleanName,
                            color = logNameColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    Text(
                        text = logNode.text,
                        color = Color.White,
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )

                    // The separator goes only between entries: with three entries, indices 0 and 1
                    // get one and index 2 does not.
                    if (index < historyLog.size - 1) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Divider(color = Color.DarkGray, thickness = 1.dp)
                    }
                }
            }
        )
    }
}
