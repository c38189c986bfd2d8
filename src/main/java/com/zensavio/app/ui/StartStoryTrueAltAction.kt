/*
 * Makes the same call as StartStoryTrueAction: onStartGame with the story's id and true.
 */
package com.zensavio.app.ui

import com.zensavio.app.data.Story

class StartStoryTrueAltAction(
    private val onStartGame: (String, Boolean) -> Unit,
    private val story: Story
) : () -> Unit {
    override fun invoke() {
        onStartGame(story.id, true)
    }
}
