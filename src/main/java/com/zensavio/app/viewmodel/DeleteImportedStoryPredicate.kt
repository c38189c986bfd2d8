/*
 * Predicate that matches save slots whose storyId equals the wrapped story's id.
 */
package com.zensavio.app.viewmodel

import com.zensavio.app.data.Story

class DeleteImportedStoryPredicate(private val story: Story) : (SaveSlot) -> Boolean {
    override fun invoke(slot: SaveSlot): Boolean = slot.storyId == story.id
}
