package io.github.melmerex.vortex.util

import kotlin.reflect.KClass

/** The class's qualified name, or its simple name where it has none (local classes). */
fun KClass<*>.getMultiplatformName(): String = qualifiedName ?: simpleName ?: "Anonymous"
