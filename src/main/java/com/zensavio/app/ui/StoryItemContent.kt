package com.zensavio.app.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zensavio.app.data.Story
import com.zensavio.app.viewmodel.StoryViewModel

/**
 * Draws one story card per list index, skipping the work when its inputs are unchanged.
 */
class StoryItemContent(
    private val items: List<*>,
    private val storyToDelete: MutableState<Story?>,
    private val onStartGame: (String, Boolean) -> Unit,
    private val viewModel: StoryViewModel
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C103@4744L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0xe hold the scope's change state; 4 means changed and 2 means unchanged, set only
        // when the caller left them unknown.
        if (changed and 0xe == 0) {
            dirty = dirty or
                if (composer.changed(scope))
                    4
                else
                    2
        }
        // Bits 0x70 do the same for index, using 32 for changed and 16 for unchanged.
        if (changed and 0x70 == 0) {
            dirty = dirty or
                if (composer.changed(index))
                    32
                else
                    16
        }
        // Skips only when the masked bits show every tracked input as unchanged and the composer
        // allows skipping.
        if (dirty and 0x2db xor 0x92 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Throws if the item at index is not a Story.
            val story = items[index] as Story
            // Reuses the scope bits and then tracks story in the 0x70 slot, so a replaced story at
            // the same index still redraws.
            var storyDirty = dirty and 0xe
            if (storyDirty and 0x70 == 0) {
                storyDirty = storyDirty or
                    if (composer.changed(story))
                        32
                    else
                        16
            }
            if (storyDirty and 0x2d1 xor 0x90 == 0 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // The card is 160 dp tall. A tap starts the story and a long press offers
                // deletion.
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
                    content = composableLambda(
                        composer,
                        -819893718,
                        true,
                        StoryCardContent(story, viewModel, onStartGame)
                    )
                )
            }
        }
    }
}
