/*
 * Exposes five String-keyed lookup tables on Res, one per Compose resource kind: drawables,
 * strings, string arrays, plurals and fonts. Each table is backed by a private lazy delegate that
 * builds an empty mutable map on the first read. The extension property then presents that map as
 * a read-only Map.
 */
package io.github.melmerex.vortex.generated.resources

/**
 * The delegate is private, so only this file holds the mutable view, and every later read returns
 * the same map instance that the lazy block built.
 */
private val allDrawableResourcesDelegate = lazy { mutableMapOf<String, org.jetbrains.compose.resources.DrawableResource>() }

internal val Res.allDrawableResources: Map<String, org.jetbrains.compose.resources.DrawableResource> by allDrawableResourcesDelegate

private val allStringResourcesDelegate = lazy { mutableMapOf<String, org.jetbrains.compose.resources.StringResource>() }

internal val Res.allStringResources: Map<String, org.jetbrains.compose.resources.StringResource> by allStringResourcesDelegate

private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, org.jetbrains.compose.resources.StringArrayResource>() }

internal val Res.allStringArrayResources: Map<String, org.jetbrains.compose.resources.StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, org.jetbrains.compose.resources.PluralStringResource>() }

internal val Res.allPluralStringResources: Map<String, org.jetbrains.compose.resources.PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy { mutableMapOf<String, org.jetbrains.compose.resources.FontResource>() }

internal val Res.allFontResources: Map<String, org.jetbrains.compose.resources.FontResource> by allFontResourcesDelegate
