/*
 * Res is the root for this package's resources. Its nested objects are receivers for the per-kind
 * extension properties, and its two functions resolve a path against the shared composeResources
 * prefix.
 */
package com.obrinix.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * The path is appended with no separator, so it must be relative, for example
   * "drawable/logo.xml".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.obrinix.composeapp.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.obrinix.composeapp.generated.resources/$path")

  public object drawable

  public object font

  public object string

  public object plurals

  public object array
}
