/*
 * Renders the App composable through a parameterless composable wrapper.
 */
package com.obrinix

import androidx.compose.runtime.Composable

@Composable
fun AppAndroidPreview() {
    App()
}
