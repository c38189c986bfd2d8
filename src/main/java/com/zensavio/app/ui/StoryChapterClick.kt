package com.zensavio.app.ui

import com.zensavio.app.data.Chapter
import com.zensavio.app.viewmodel.StoryViewModel

/**
 * Jumps to the first line of the given chapter.
 */
class StoryChapterClick(
    private val viewModel: StoryViewModel,
    private val chapter: Chapter
) : () -> Unit {
    override fun invoke() {
        // Only the chapter's index reaches the view model; its title is used just for the button
        // label.
        viewModel.jumpToChapter(chapter.index)
    }
}
