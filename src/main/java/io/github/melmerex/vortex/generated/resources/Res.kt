/*
 * Declares the Res entry point for this module's Compose resources, with empty nested objects that
 * group resource kinds. Two helpers turn a path relative to the module's resource directory into a
 * byte read or a URI by adding the same fixed directory prefix.
 */
package io.github.melmerex.vortex.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
public object Res {
  public object drawable {
  }

  public object string {
  }

  public object plurals {
  }

  public object array {
  }

  public object font {
  }

  /**
   * The path is relative to this module's resource directory: "files/a.txt" reads
   * "composeResources/io.github.melmerex.vortex.generated.resources/files/a.txt".
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/io.github.melmerex.vortex.generated.resources/$path")

  /**
   * This uses the same prefix as readBytes, so a path that works for one also works for the other.
   */
  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("composeResources/io.github.melmerex.vortex.generated.resources/$path")
}
