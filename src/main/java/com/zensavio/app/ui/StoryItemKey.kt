package com.zensavio.app.ui

/**
 * Maps a list index to its item key. An index outside items throws.
 */
class StoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
