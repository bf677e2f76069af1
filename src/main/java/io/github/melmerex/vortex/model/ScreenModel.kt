/*
 * Defines the contract for screen state holders and a global store that owns each model's
 * coroutine scope. screenModelScope creates one scope per model instance on first use.
 * ScreenModelStore.remove disposes every model whose key begins with a given screen key, calling
 * onDispose before it cancels that model's scope.
 */
package io.github.melmerex.vortex.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * A screen's state holder. It lives while its screen is in a navigator's stack; onDispose runs
 * when the screen leaves it.
 */
interface ScreenModel {
    fun onDispose() {}
}

/**
 * Runs on Dispatchers.Main and is cancelled when the model is disposed.
 */
val ScreenModel.screenModelScope: CoroutineScope
    get() = ScreenModelStore.scopes.getOrPut(this) { CoroutineScope(SupervisorJob() + Dispatchers.Main) }

/**
 * Models by "screenKey:ModelName:qualifier" (see koinScreenModel), and their scopes.
 */
object ScreenModelStore {
    val screenModels: MutableMap<String, ScreenModel> = ConcurrentHashMap()
    val lastScreenModelKey = MutableStateFlow<String?>(null)
    internal val scopes: MutableMap<ScreenModel, CoroutineScope> = ConcurrentHashMap()

    /** Disposes every model of the screen (or navigator) with this key. */
    fun remove(screenKey: String) {
        // Matching on the key plus ":" keeps a removal for "Navigator#1" from also removing the
        // models of "Navigator#12".
        screenModels.keys.filter { it.startsWith("$screenKey:") }.forEach { key ->
            screenModels.remove(key)?.let { model ->
                model.onDispose()
                scopes.remove(model)?.cancel()
            }
        }
    }
}
