/*
 * Serializable question rows with their embedded answer choices, plus the state of one practice
 * page, which shuffles those choices and records the picks and the result of checking them.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the questions table. subject holds the subject's id, topic and collection their
 * names; choices is a JSON array column.
 */
@Serializable
data class Question(
    val id: String,
    @SerialName("question_text") val questionText: String,
    val choices: List<Choice>,
    @SerialName("general_explanation") val generalExplanation: String? = null,
    val subject: String? = null,
    val topic: String? = null,
    val collection: String? = null,
    @SerialName("is_deleted") val isDeleted: Boolean = false
) {
    /**
     * Serializable on its own, so the choices JSON array decodes into a list of these; each
     * choice's explanation is optional.
     */
    @Serializable
    data class Choice(
        val text: String,
        @SerialName("is_correct") val isCorrect: Boolean,
        val explanation: String? = null
    )
}

/**
 * One practice page's answer state; indices refer to shuffledChoices.
 */
data class QuestionDisplayState(
    val shuffledChoices: List<Question.Choice> = emptyList(),
    val selectedAnswerIndices: Set<Int> = emptySet(),
    val isChecked: Boolean = false,
    val isCorrect: Boolean? = null
)
