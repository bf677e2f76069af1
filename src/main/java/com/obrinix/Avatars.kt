package com.obrinix

import com.obrinix.composeapp.generated.resources.Res

/** The avatars a user can pick; each entry is the image's URI, stored as the profile's avatar_url. */
val avatarList: List<String> = listOf("red", "green", "blue", "amber")
    .map { Res.getUri("files/avatars/avatar_$it.png") }
