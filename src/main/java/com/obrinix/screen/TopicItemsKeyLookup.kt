package com.obrinix.screen

/** Keys for lazy list items, looked up by index through [key]. */
class TopicItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the list and index must match.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
