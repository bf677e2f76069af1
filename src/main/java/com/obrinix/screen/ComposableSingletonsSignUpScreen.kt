package com.obrinix.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obrinix.Padding

/**
 * Each lambda is stored once in this object and reused on every call instead of being rebuilt.
 */
@Suppress("ClassName")
object ComposableSingletonsSignUpScreen {

  internal val `lambda$-1186719580`: @Composable () -> Unit = {
    Text(text = "Email")
  }
  
  /**
   * Its AnimatedVisibilityScope receiver means it can only be used as animated-visibility content.
   */
  internal val `lambda$-1358187873`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(modifier = Modifier.padding(start = Padding.micro), text = "(too weak)")
  }

    internal val `lambda$358024416`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1831681415`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }
}
