package com.obrinix.ui

import com.russhwolf.settings.Settings
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

// Returns null when the key is missing or the stored value can't be decoded.
inline fun <reified T> Settings.getObjectOrNull(key: String, json: Json = Json): T? =
    getStringOrNull(key)?.runCatching {
        // The serializer comes from json's module, so contextual serializers registered there are
        // used.
        json.decodeFromString<T>(json.serializersModule.serializer(), this)
    }?.getOrNull()

/**
 * Stores T as a JSON string. Read it back with getObjectOrNull using the same Json configuration.
 */
inline fun <reified T> Settings.putObject(key: String, value: T, json: Json = Json) =
    putString(key, json.encodeToString(json.serializersModule.serializer(), value))
