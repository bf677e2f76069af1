/*
 * Declares the drawables logo, logo_text and ic_close as DrawableResource values, each created
 * lazily on first access through Res.drawable. Each has one ResourceItem with an empty qualifier
 * set and an XML path under the MD prefix. The collector at the end registers all three by bare
 * name for the allDrawableResources map.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.obrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.obrinix.composeapp.generated.resources/"

private val logoDelegate: Lazy<DrawableResource> = lazy {
  DrawableResource(
    "drawable:logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo.xml", -1, -1),
    )
  )
}

public val Res.drawable.logo: DrawableResource by logoDelegate

private val logoTextDelegate: Lazy<DrawableResource> = lazy {
  DrawableResource(
    "drawable:logo_text",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_text.xml", -1, -1),
    )
  )
}

public val Res.drawable.logo_text: DrawableResource by logoTextDelegate

private val icCloseDelegate: Lazy<DrawableResource> = lazy {
  DrawableResource(
    "drawable:ic_close",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_close.xml", -1, -1),
    )
  )
}

public val Res.drawable.ic_close: DrawableResource by icCloseDelegate

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the drawable: prefix used in each resource id, so "logo" maps to id "drawable:logo".
  // Reading Res.drawable.logo here also triggers its lazy creation.
  map.put("logo", Res.drawable.logo)
  map.put("logo_text", Res.drawable.logo_text)
  map.put("ic_close", Res.drawable.ic_close)
}
