/*
 * Serializable filter holding sets of subjects, topics and collections, each empty unless given.
 */
package com.obrinix.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionFilter(
    val subjects: Set<String> = emptySet(),
    val topics: Set<String> = emptySet(),
    val collections: Set<String> = emptySet(),
) {
    /**
     * True only when all three sets are empty, as in the instance from default().
     */
    val isDefault: Boolean
        get() = subjects.isEmpty() && topics.isEmpty() && collections.isEmpty()

    companion object {
        fun default() = QuestionFilter()
    }
}
