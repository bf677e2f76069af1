/*
 * Desktop entry: a single window runs App with the first command-line argument, or null, as a
 * deep-link flow; closing the window quits.
 */
package com.obrinix

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.flow.MutableStateFlow

/** Desktop start: the first argument is a deep link, such as the password-reset link. */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "Obrinix") {
        App(MutableStateFlow(args.firstOrNull()))
    }
}
