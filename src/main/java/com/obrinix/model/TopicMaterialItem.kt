/*
 * Models the kinds of topic material. Because the interface is sealed, a `when` over it can cover
 * Video, Notes and Quiz exhaustively.
 */
package com.obrinix.model

sealed interface TopicMaterialItem {
    val id: String
    /**
     * This position is shared by all three kinds, so items of different kinds can be sorted in one
     * list.
     */
    val order: Int

    data class Video(
        override val id: String,
        override val order: Int,
        val title: String,
        val videoUrl: String,
        val durationSeconds: Int?
    ) : TopicMaterialItem

    data class Notes(
        override val id: String,
        override val order: Int,
        val name: String,
        val content: String
    ) : TopicMaterialItem

    data class Quiz(
        override val id: String,
        override val order: Int,
        val description: String?,
        val questions: List<Question>
    ) : TopicMaterialItem
}
