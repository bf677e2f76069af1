/*
 * Declares the close_cd string resource lazily: the StringResource, which names its key and the
 * file holding its values, is built on the first use of Res.string.close_cd and reused after that.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.obrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/com.obrinix.composeapp.generated.resources/"

private val closeCdDelegate: Lazy<StringResource> = lazy {
  StringResource(
    "string:close_cd", "close_cd",
    setOf(
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 24),
    )
  )
}

public val Res.string.close_cd: StringResource by closeCdDelegate
