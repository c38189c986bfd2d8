/*
 * Fills the story screen's lazy list in a fixed order: save slots of the current story, then a
 * header, then, if any chapters exist, a spacer and one full-width outlined button per chapter.
 * The two MutableState holders are handed unchanged to each save row. The list is rebuilt from the
 * view model's current values each time the content is invoked.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zensavio.app.viewmodel.SaveSlot
import com.zensavio.app.viewmodel.StoryViewModel

class StoryLazyColumnContent(
    private val viewModel: StoryViewModel,
    private val saveToDelete: MutableState<SaveSlot?>,
    private val saveToLoad: MutableState<SaveSlot?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keeps only slots whose storyId matches the current story: with slots for stories A, B
        // and A and current story A, two rows are emitted.
        val currentSaves = viewModel.saveSlots.filter { it.storyId == viewModel.currentStoryId }
        // 当前故事的存档列表
        scope.items(currentSaves.size, key = null, itemContent = { index -> StoryScreenItemContent(currentSaves, saveToDelete, saveToLoad)(this, index) })

        // 标题
        scope.item(content = { StoryScreenHeaderContent(viewModel) })

        // [展示区] 任意部分都可点击进入
        if (viewModel.chapters.isNotEmpty()) {
            // This spacer is added only inside the non-empty branch, so no stray gap appears when
            // there are no chapters.
            scope.item(content = {
                Spacer(modifier = Modifier.height(12.dp))
            })

            // Each button gets its own StoryChapterClick for its chapter and a minimum height of
            // 48dp.
            scope.items(
                items = viewModel.chapters,
                key = null,
                itemContent = { chapter ->
                    OutlinedButton(
                        onClick = StoryChapterClick(viewModel, chapter),
                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.dp, Color.DarkGray),
                        colors = ButtonDefaults.outlinedButtonColors(
                            backgroundColor = Color.White.copy(alpha = 0.05f),
                            contentColor = Color.White
                        ),
                        content = { ChapterButtonText(chapter).run { Content() } }
                    )
                }
            )
        }
    }
}
