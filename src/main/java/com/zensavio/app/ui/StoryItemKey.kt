package com.zensavio.app.ui

// Maps a list index to the key of the item at that position.
/**
 * Maps a list index to its item key. An index outside items throws.
 */
class StoryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
