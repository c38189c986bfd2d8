/*
 * Maps a list index to its slot's lazy-list key by applying key to items[index].
 */
package com.zensavio.app.ui

import com.zensavio.app.viewmodel.SaveSlot

class StoryScreenItemKey(
    private val key: (SaveSlot) -> Any,
    private val items: List<SaveSlot>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
