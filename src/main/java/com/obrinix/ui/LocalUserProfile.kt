/*
 * Provides the current Profile to composables; reads yield null where no value is provided.
 */
package com.obrinix.ui

import androidx.compose.runtime.staticCompositionLocalOf

import unnamed.Profile

val LocalUserProfile = staticCompositionLocalOf<Profile?> { null }
