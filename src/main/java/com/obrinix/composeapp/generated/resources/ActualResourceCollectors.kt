/*
 * Provides name-to-resource lookup maps for each resource kind, attached to Res as extension
 * properties. Each map is built lazily on first read. The drawable and font maps are filled by the
 * collector functions in the drawable and font files. The string, string-array and plural maps are
 * created empty and nothing shown adds to them. Each map is mutable inside this file but exposed
 * only as a read-only Map.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.obrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The first read of Res.allDrawableResources runs the collector once. Later reads return the same
 * cached map instance.
 */
private val allDrawableResourcesDelegate: Lazy<MutableMap<String, DrawableResource>> = lazy {
  val map = mutableMapOf<String, DrawableResource>()
  _collectCommonMainDrawable0Resources(map)
  map
}

private val allStringResourcesDelegate: Lazy<MutableMap<String, StringResource>> = lazy {
  mutableMapOf<String, StringResource>()
}

private val allStringArrayResourcesDelegate: Lazy<MutableMap<String, StringArrayResource>> = lazy {
  mutableMapOf<String, StringArrayResource>()
}

private val allPluralStringResourcesDelegate: Lazy<MutableMap<String, PluralStringResource>> = lazy {
  mutableMapOf<String, PluralStringResource>()
}

private val allFontResourcesDelegate: Lazy<MutableMap<String, FontResource>> = lazy {
  val map = mutableMapOf<String, FontResource>()
  _collectCommonMainFont0Resources(map)
  map
}

public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

public val Res.allStringArrayResources: Map<String, StringArrayResource> by
    allStringArrayResourcesDelegate

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
    allPluralStringResourcesDelegate

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
