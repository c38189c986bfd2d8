/*
 * Callback that passes the story's id to onStartGame with the flag true.
 */
package com.zensavio.app.ui

import com.zensavio.app.data.Story

class StartStoryTrueAction(
    private val onStartGame: (String, Boolean) -> Unit,
    private val story: Story
) : () -> Unit {
    override fun invoke() {
        onStartGame(story.id, true)
    }
}
