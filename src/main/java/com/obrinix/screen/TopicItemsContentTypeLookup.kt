package com.obrinix.screen

/** Content types for lazy list items, looked up by index through [contentType]. */
class TopicItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the list and index must match.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
