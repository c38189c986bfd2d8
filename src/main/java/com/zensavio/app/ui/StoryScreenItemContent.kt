/*
 * Draws one save-slot card in a lazy list. The class is itself a composable function of an item
 * scope and an index, so it can be passed directly as lazy item content. It looks up the slot by
 * index. It then draws a rounded, translucent card showing the character name, either the save
 * time or an autosave label, a two-line snippet and a progress bar. A tap and a long press each
 * build a handler from that slot and one of the two shared states, saveToLoad or saveToDelete.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zensavio.app.viewmodel.SaveSlot

/**
 * The opt-in is required because combinedClickable belongs to the experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
class StoryScreenItemContent(
    private val items: List<SaveSlot>,
    private val saveToDelete: MutableState<SaveSlot?>,
    private val saveToLoad: MutableState<SaveSlot?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so items has to be the same list the lazy list was
        // sized from; an out-of-range index throws.
        val slot = items[index]
        // Modifier order matters here: clip comes before background so the tint is rounded, and
        // the click handler comes before padding so the padded area also responds to touches.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.1f))
                .combinedClickable(
                    onClick = StoryScreenItemLoad(
                        slot = slot,
                        saveToLoad = saveToLoad,
                    ),
                    onLongClick = StoryScreenItemDelete(
                        slot = slot,
                        saveToDelete = saveToDelete,
                    ),
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                // SpaceBetween pushes the name to the left edge and the time or autosave label to
                // the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        slot.characterName,
                        color = Color(0xFF81D4FA),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // An id of -1 marks the autosave slot
                    Text(
                        text = if (slot.id == -1) "上次游玩 (自动存档)"
                        else slot.time,
                        color = if (slot.id == -1) Color(0xFFFFB300) else Color.Gray,
                        fontSize = 12.sp
                    )
                }
                Spacer(
                    Modifier.height(4.dp)
                )
                // With maxLines set to 2, long snippets are cut off so every card keeps a bounded
                // height.
                Text(
                    text = slot.snippet,
                    color = Color.White,
                    fontSize = 14.sp,
                    maxLines = 2
                )
                Spacer(
                    Modifier.height(8.dp)
                )
                // Progress is a fraction of the full width, so a value of 0.5 fills half the bar.
                LinearProgressIndicator(
                    progress = slot.progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = Color(0xFF81D4FA),
                    backgroundColor = Color.DarkGray
                )
            }
        }
    }
}
