/*
 * Provides two composables that get a ScreenModel from Koin and cache it in ScreenModelStore under
 * a string key. The key is built from an owner key, the model's type name and the qualifier value.
 * The first composable takes the owner key from LocalScreenStateKey and the second from the
 * navigator, so every caller keyed to the same owner gets the same model. When the key changes,
 * the store is checked first, and Koin is asked only when the store has no entry for that key.
 */
package io.github.melmerex.vortex.koin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import io.github.melmerex.vortex.model.ScreenModel
import io.github.melmerex.vortex.model.ScreenModelStore
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.navigator.LocalScreenStateKey
import io.github.melmerex.vortex.util.getMultiplatformName
import org.koin.compose.currentKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

@Composable
inline fun <reified T : ScreenModel> koinScreenModel(
    qualifier: Qualifier? = null,
    scope: Scope = currentKoinScope(),
    noinline parameters: (() -> ParametersHolder)? = null
): T {
    // rememberUpdatedState keeps the latest parameters lambda, so the factory below uses the
    // newest one and not the one captured at first composition.
    val currentParameters by rememberUpdatedState(parameters)
    val qualifierKey = remember(qualifier, scope) { qualifier?.value }

    // Outside a screen scope the message itself serves as the key prefix
    val screenKey = LocalScreenStateKey.current ?: "rememberScreenModel called outside of a screen scope"
    // For example, screen key "s1", type name "Foo" and no qualifier give "s1:Foo:default".
    val key = "$screenKey:${T::class.getMultiplatformName()}:${qualifierKey ?: "default"}"

    @Suppress("UNCHECKED_CAST")
    return remember(key) {
        ScreenModelStore.lastScreenModelKey.value = key

        ScreenModelStore.screenModels.getOrPut(key) {
            scope.get<T>(qualifier = qualifier) {
                currentParameters?.invoke() ?: emptyParametersHolder()
            }
        } as T
    }
}

@Composable
inline fun <reified T : ScreenModel> Navigator.koinNavigatorScreenModel(
    qualifier: Qualifier? = null,
    scope: Scope = currentKoinScope(),
    noinline parameters: (() -> ParametersHolder)? = null
): T {
    val currentParameters by rememberUpdatedState(parameters)
    val qualifierKey = remember(qualifier, scope) { qualifier?.value }
    val key = "${this.key}:${T::class.getMultiplatformName()}:${qualifierKey ?: "default"}"

    @Suppress("UNCHECKED_CAST")
    return remember(key) {
        ScreenModelStore.lastScreenModelKey.value = key

        ScreenModelStore.screenModels.getOrPut(key) {
            scope.get<T>(qualifier = qualifier) {
                currentParameters?.invoke() ?: emptyParametersHolder()
            }
        } as T
    }
}
