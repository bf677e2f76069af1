/*
 * Holds fixed text composables for sign-up labels and hints, each created once as an object val
 * and shared.
 */
package com.obrinix.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obrinix.Padding

object ComposableSingletonsSignUpScreen {

  internal val emailLabel: @Composable () -> Unit = {
    Text(text = "Email")
  }
  
  /**
   * The AnimatedVisibilityScope receiver means this can only run as AnimatedVisibility content.
   */
  internal val tooWeakHint: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(modifier = Modifier.padding(start = Padding.micro), text = "(too weak)")
  }

    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as a Material3 Button's
     * content.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
}
