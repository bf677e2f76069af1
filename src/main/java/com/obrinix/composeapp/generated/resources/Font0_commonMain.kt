/*
 * Declares the fonts brockmann and inter, each backed by a single TTF file under the MD prefix and
 * created lazily on first access through Res.font. The collector registers both by bare name into
 * the map behind Res.allFontResources.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.obrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.obrinix.composeapp.generated.resources/"

private val brockmannDelegate: Lazy<FontResource> = lazy {
  FontResource(
    "font:brockmann",
    setOf(
      ResourceItem(setOf(), "${MD}font/brockmann.ttf", -1, -1),
    )
  )
}

public val Res.font.brockmann: FontResource by brockmannDelegate

private val interDelegate: Lazy<FontResource> = lazy {
  FontResource(
    "font:inter",
    setOf(
      ResourceItem(setOf(), "${MD}font/inter.ttf", -1, -1),
    )
  )
}

public val Res.font.inter: FontResource by interDelegate

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Map iteration follows this insertion order, because mutableMapOf builds a LinkedHashMap.
  map.put("brockmann", Res.font.brockmann)
  map.put("inter", Res.font.inter)
}
