package com.obrinix.screen

/** Default content type for lazy list items: always none. */
val TopicItemsKeyNone: (Any?) -> Any? = { null }
