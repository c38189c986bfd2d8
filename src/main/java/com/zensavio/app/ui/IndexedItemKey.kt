/*
 * Turns an index-and-item key function into an index-only function over items.
 */
package com.zensavio.app.ui

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
