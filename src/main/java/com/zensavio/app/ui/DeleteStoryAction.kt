/*
 * Callback that asks the view model to delete the given imported story, then clears the
 * pending-deletion state so no story stays selected.
 */
package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import com.zensavio.app.data.Story
import com.zensavio.app.viewmodel.StoryViewModel

class DeleteStoryAction(
    private val viewModel: StoryViewModel,
    private val story: Story,
    private val storyToDelete: MutableState<Story?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteImportedStory(story)
        setStoryToDelete(storyToDelete, null)
    }
}
