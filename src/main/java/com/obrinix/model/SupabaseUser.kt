package com.obrinix.model

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import unnamed.Profile

/**
 * An account as get_all_users_paginated returns it.
 */
@Serializable
data class SupabaseUser(
    val id: String,
    val email: String? = null,
    @SerialName("last_sign_in_at") @Serializable(with = InstantIso8601Serializer::class) val lastSignInAt: Instant? = null,
    @SerialName("created_at") @Serializable(with = InstantIso8601Serializer::class) val createdAt: Instant? = null
)

/** An account with its profile row, null when the user has none. */
data class UserAccountDisplayInfo(
    val authUser: SupabaseUser,
    val profile: Profile?
)

/** A profile that may teach a subject (role teacher or admin). */
@Serializable
data class Teacher(
    val user_id: String,
    val name: String
)
