/*
 * Serializable set of three course tiers, each encoded as its lowercase name.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CourseTier {
    @SerialName("essential") Essential,
    @SerialName("advanced") Advanced,
    @SerialName("ultimate") Ultimate
}
