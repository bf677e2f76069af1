/*
 * Sets up the app's root composition: it starts Koin, installs an image loader, and connects
 * authentication, snackbars, a connection banner and screen navigation. The Supabase session
 * status, read through AuthViewModel, drives two effects. One shows a short-lived banner. The
 * other swaps the navigator's stack between SignInScreen and DashboardScreen. A deep-link string
 * from the incoming flow goes once to the view model and, once the session is authenticated, can
 * push PasswordResetScreen; snackbar text flows from the injected SnackbarManager into one
 * SnackbarHostState, which screens also reach through LocalSnackbarHostState.
 */
package com.obrinix

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil3.compose.setSingletonImageLoaderFactory
import com.diamondedge.logging.logging
import com.obrinix.screen.DashboardScreen
import com.obrinix.screen.LoadingScreen
import com.obrinix.screen.PasswordResetScreen
import com.obrinix.screen.SignInScreen
import com.obrinix.ui.SnackbarManager
import com.obrinix.ui.theme.ObrinixTheme
import com.obrinix.ui.theme.themedSemanticColors
import com.obrinix.viewmodel.AuthViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.screen.CurrentScreen
import io.github.melmerex.vortex.transitions.FadeTransition
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject

/**
 * Screens read the host state from here; outside App's provider, the default factory yields a
 * fresh SnackbarHostState that no SnackbarHost on screen displays.
 */
val LocalSnackbarHostState = compositionLocalOf<SnackbarHostState> { SnackbarHostState() }

@Composable
fun App(flow: StateFlow<String?> = MutableStateFlow(null)) {
  val log = logging("App.kt")
  setSingletonImageLoaderFactory { context -> getAsyncImageLoader(context) }
  // Everything below resolves AuthViewModel and SnackbarManager from Koin, so it has to stay
  // inside this block.
  KoinApplication({ modules(appModule) }) {
    val authViewModel = koinScreenModel<AuthViewModel>()
    // Each new value recomposes and restarts every effect keyed on deepLink, both the view-model
    // hand-off and the navigation effect.
    val deepLink by flow.collectAsState()
    // Two separate flags are kept: deepLinkHandled guards the view-model call and
    // deepLinkRedirected guards navigation, so a link can reach the view model before sign-in and
    // still redirect after authentication.
    var deepLinkHandled by remember { mutableStateOf(false) }
    var deepLinkRedirected by remember { mutableStateOf(false) }

    // Process the first deep link (once), also when it arrives after the start
    LaunchedEffect(deepLink) {
      deepLink?.let {
        if (!deepLinkHandled) {
          deepLinkHandled = true
          authViewModel.handleDeepLink(it)
        }
      }
    }

    // Create the Snackbar Host State
    val hostState = remember { SnackbarHostState() }

    // Collect Manager from Koin
    val manager= koinInject<SnackbarManager>()

    // Custom Colors from ThemedSemanticColors
    val colors = themedSemanticColors()

    // Observe Supabase session status for offline banner
    val sessionStatus by authViewModel.supabaseClient.auth.sessionStatus.collectAsState()
    var isStatusVisible by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("") }
    // These three values are written by the session-status job and read by the banner row at the
    // bottom of the column.
    var statusColor by remember { mutableStateOf(Color.Transparent) }
    // Counts the banners shown, so that only the latest one's timer hides the banner.
    var bannersShown by remember { mutableStateOf(0) }

    val scope = rememberCoroutineScope()

    // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
    // another in the order they arrive.
    LaunchedEffect(manager) {
      manager.snackbarMessages.collect { message ->
        hostState.showSnackbar(message)
      }
    }

    LaunchedEffect(sessionStatus) {
      // The job runs in the remembered scope, not the effect's own, so a status change that
      // restarts this effect does not cancel an earlier 1000 ms hide timer; that timer leaves a
      // later banner to its own timer.
      scope.launch {
        // Only Initializing and RefreshFailure show a banner; any other status leaves a banner
        // already on screen to its own timer.
        when (val status = sessionStatus) {
          is SessionStatus.Initializing -> {
            statusMessage = "Initializing Session..."
            statusColor = colors.warningContainer
            isStatusVisible = true
            // Example: Initializing at 0 ms takes banner 1 and RefreshFailure at 400 ms takes
            // banner 2; at 1000 ms the first timer sees 1 ≠ 2 and leaves the banner up, and at
            // 1400 ms the second timer hides it.
            val banner = ++bannersShown
            delay(1000)
            if (banner == bannersShown) isStatusVisible = false;
          }
          is SessionStatus.RefreshFailure -> {
            statusMessage = "Offline"
            statusColor = colors.unspecifiedContainer
            isStatusVisible = true
            val banner = ++bannersShown
            delay(1000)
            if (banner == bannersShown) isStatusVisible = false
          }
          else -> {}
        }
      }
    }

    ObrinixTheme(content = {
      CompositionLocalProvider(LocalSnackbarHostState provides hostState) {
          Scaffold(
            snackbarHost = {
              SnackbarHost(
                hostState = hostState,
                // Keep the snackbar above the on-screen keyboard
                modifier = Modifier
                  .padding(WindowInsets.ime.asPaddingValues())
              )
            },
          ) { paddingValues ->
            Column(
              modifier = Modifier.fillMaxSize().padding(paddingValues),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start
            ) {
              // weight(1f) gives the navigator all the height left over, which keeps the banner
              // row below it at the bottom of the column.
              Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
              ) {
                // The stack starts with LoadingScreen and stays there until the session status
                // becomes Authenticated or NotAuthenticated.
                Navigator(LoadingScreen) { navigator ->
                  // Navigate to dashboard when authenticated, sign-in when not
                  // Handle deep links (e.g., password reset) by navigating to PasswordResetScreen
                  LaunchedEffect(sessionStatus, deepLink, navigator) {
                    when (val status = sessionStatus) {
                      is SessionStatus.Authenticated -> {
                        // The whole stack is checked, not just the top, so a later re-run of this
                        // effect with PasswordResetScreen pushed above the dashboard does not wipe
                        // it out.
                        if (navigator.items.none { it is DashboardScreen }) {
                          navigator.replaceAll(DashboardScreen)
                        }
                        // If we have a deep link and haven't redirected yet, push to reset screen
                        deepLink?.let { link ->
                          if (!deepLinkRedirected) {
                            // The flag is set for any link, so only the first link seen while
                            // authenticated is considered; a link without "reset" leaves the user
                            // on the dashboard.
                            deepLinkRedirected = true
                            val isReset = link.contains("reset")
                            log.d { "Redirecting to PasswordResetScreen" }
                            if (isReset) navigator.push(PasswordResetScreen)
                          }
                        }
                      }
                      is SessionStatus.NotAuthenticated -> {
                        // Only the top entry is checked; replaceAll then drops everything below
                        // it, such as a dashboard left from an earlier session.
                        if (navigator.lastItemOrNull !is SignInScreen) {
                          navigator.replaceAll(SignInScreen)
                        }
                      }
                      else -> {}
                    }
                  }
                  CurrentScreen(navigator, FadeTransition, FadeTransition)
                }
              }
              // The offsets use it, the banner's own height, so the banner slides up from below
              // the column on entry and back down on exit.
              AnimatedVisibility(
                visible = isStatusVisible,
                enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
              ) {
                Row(
                  modifier = Modifier
                    .fillMaxWidth()
                    .background(statusColor)
                    .padding(vertical = 8.dp),
                  horizontalArrangement = Arrangement.Center,
                  verticalAlignment = Alignment.CenterVertically
                ) {
                  Text(
                    text = statusMessage,
                    style = MaterialTheme.typography.bodySmall
                  )
                }
              }
            }
          }
        }
      }
    )
  }
}
