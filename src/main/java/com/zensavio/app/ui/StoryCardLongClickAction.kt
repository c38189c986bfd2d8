package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import com.zensavio.app.data.Story

/**
 * Marks a story as pending deletion when its card is long-pressed.
 */
class StoryCardLongClickAction(
    private val story: Story,
    private val storyToDelete: MutableState<Story?>
) : () -> Unit {
    override fun invoke() {
        // Only imported stories can be offered for deletion
        if (story.isImported) {
            setStoryToDelete(storyToDelete, story)
        }
    }
}
