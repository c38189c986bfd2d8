/*
 * Composable item renderer for a lazy list that draws the story at a given index as a full-width,
 * 160 dp rounded card. A tap starts the story through onStartGame with false. A long press marks
 * the story as pending deletion, but only when it is imported. The card's body is delegated to
 * StoryCardContent, which receives the same view model and start callback.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensavio.app.data.Story
import com.zensavio.app.viewmodel.StoryViewModel

@OptIn(ExperimentalFoundationApi::class)
class StoryItemContent(
    private val items: List<Story>,
    private val storyToDelete: MutableState<Story?>,
    private val onStartGame: (String, Boolean) -> Unit,
    private val viewModel: StoryViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val story = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .combinedClickable(
                    onLongClick = StoryCardLongClickAction(story, storyToDelete),
                    onClick = StartStoryFalseAction(onStartGame, story)
                ),
            shape = RoundedCornerShape(24.dp),
            backgroundColor = MaterialTheme.colors.surface,
            elevation = 8.dp,
            content = { StoryCardContent(story, viewModel, onStartGame)() }
        )
    }
}
