/*
 * Shows the signed-in dashboard. It watches the Supabase session status, refreshes user data each
 * time an authenticated session with a user is reported, and sends the user to SignInScreen when
 * the session ends. While the view model's user state is null, it shows a spinner. Once that state
 * is set, it builds a tab navigator that starts at HomeTab inside an adaptive navigation scaffold,
 * and the profile's role decides which tabs appear. The profile reaches the tabs through
 * LocalUserProfile.
 */
package com.obrinix.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.diamondedge.logging.logging
import com.obrinix.LocalSnackbarHostState
import com.obrinix.dialog.CompleteProfileDialog
import com.obrinix.model.Role
import com.obrinix.screen.tab.AdminTab
import com.obrinix.screen.tab.HomeTab
import com.obrinix.screen.tab.LearnTab
import com.obrinix.screen.tab.PracticeTab
import com.obrinix.screen.tab.TeacherTab
import com.obrinix.ui.LocalUserProfile
import com.obrinix.ui.suiteTabItem
import com.obrinix.viewmodel.DashboardViewModel

import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.model.screenModelScope
import io.github.melmerex.vortex.navigator.LocalNavigator
import io.github.melmerex.vortex.navigator.Navigator
import io.github.melmerex.vortex.screen.Screen
import io.github.melmerex.vortex.tab.CurrentTab
import io.github.melmerex.vortex.transitions.FadeTransition
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus

import java.io.Serializable

import kotlinx.coroutines.launch

/**
 * A singleton object that also implements java.io.Serializable, so the screen object itself can be
 * serialized.
 */
object DashboardScreen : Screen, Serializable {

    @Composable
    override fun Content() {
        logging("DashboardScreen")

        val viewModel = koinScreenModel<DashboardViewModel>()

        val navigator = LocalNavigator.current
        val userState by viewModel.userState.collectAsState()

        val snackbarHostState = LocalSnackbarHostState.current

        // Keyed on the auth plugin instance: collection starts when the screen enters composition,
        // restarts only if that instance changes, and stops when the screen leaves.
        LaunchedEffect(viewModel.supabaseClient.auth) {
            viewModel.supabaseClient.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> {
                        // Refresh the user's data whenever a session with a user is reported
                        if (status.session.user != null) {
                            // Runs in the screen model's scope rather than in the collector, so
                            // the refresh is not tied to this effect. Any exception becomes a
                            // snackbar message prefixed with DASHBOARD.
                            viewModel.screenModelScope.launch {
                                try {
                                    viewModel.userSessionManager.refreshUserData()
                                } catch (e: Exception) {
                                    snackbarHostState.showSnackbar("DASHBOARD: Error: ${e.message}")
                                }
                            }
                        }
                    }

                    is SessionStatus.NotAuthenticated -> {
                        // replaceAll clears the back stack, so the user cannot navigate back into
                        // the dashboard. If no navigator is provided, the safe call does nothing.
                        navigator?.replaceAll(SignInScreen)
                    }

                    else -> Unit
                }
            }

        }

        // userState is a delegated property, so Kotlin cannot smart-cast it after this check. That
        // is why the reads below use !!.
        if (userState != null) {
            Navigator(
                HomeTab,
            ) { tabNavigator ->


                CompositionLocalProvider(
                    LocalUserProfile provides userState!!.profile
                ) {
                    val profile = LocalUserProfile.current
                    // Tabs depend on role. Every user gets Learn, Practice and Home. TEACHER adds
                    // the teacher tab, and ADMIN adds both the teacher and admin tabs. A null
                    // profile yields only the first three.
                    NavigationSuiteScaffold(
                        navigationSuiteItems = {
                            suiteTabItem(LearnTab, tabNavigator)
                            suiteTabItem(PracticeTab, tabNavigator)
                            suiteTabItem(HomeTab, tabNavigator)
                            if (profile?.role == Role.TEACHER || profile?.role == Role.ADMIN) {
                                suiteTabItem(TeacherTab, tabNavigator)
                            }
                            if (profile?.role == Role.ADMIN) {
                                suiteTabItem(AdminTab, tabNavigator)
                            }
                        }
                    ) {
                        Scaffold(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        ) { _ ->

                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Ask for the profile only once loading has settled and no profile exists
                                if (userState!!.profile == null && !userState!!.isLoading && !userState!!.isRefreshing && !userState!!.isOffline) {
                                    // Shown only when the profile is null and isLoading,
                                    // isRefreshing and isOffline are all false. If any one flag is
                                    // true, for example while offline, the dialog stays hidden.
                                    CompleteProfileDialog(
                                        onDismiss = {
                                        }
                                    )
                                }


                                // Renders whichever tab tabNavigator currently holds, starting
                                // with HomeTab, with a fade on both enter and exit.
                                CurrentTab(tabNavigator, FadeTransition, FadeTransition)
                            }
                        }
                    }
                }
            }
        } else {

            // Shown until the view model publishes a non-null user state. The text prints that
            // state's string form.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
                Text(userState.toString())
            }
        }


    }

}
