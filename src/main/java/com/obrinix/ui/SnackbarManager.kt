/*
 * Relays snackbar text through a shared flow with no replay, so messages sent while nothing is
 * collecting are dropped.
 */
package com.obrinix.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SnackbarManager {
    private val _snackbarMessages = MutableSharedFlow<String>()
    val snackbarMessages = _snackbarMessages.asSharedFlow()

    suspend fun sendMessage(message: String) {
        _snackbarMessages.emit(message)
    }
}
