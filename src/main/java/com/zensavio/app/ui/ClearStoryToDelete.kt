/*
 * Callback that resets the pending-deletion story state to null through setStoryToDelete.
 */
package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import com.zensavio.app.data.Story

class ClearStoryToDelete(
    private val storyToDelete: MutableState<Story?>
) : () -> Unit {
    override fun invoke() {
        setStoryToDelete(storyToDelete, null)
    }
}
