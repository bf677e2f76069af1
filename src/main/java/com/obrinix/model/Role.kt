/*
 * Roles serialized under the lowercase names given by SerialName rather than the enum constant
 * names.
 */
package com.obrinix.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Role {
    @SerialName("student") STUDENT,
    @SerialName("exstudent") EXSTUDENT,
    @SerialName("teacher") TEACHER,
    @SerialName("admin") ADMIN,
}
