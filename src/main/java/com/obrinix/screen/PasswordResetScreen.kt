/*
 * Shows a form for choosing a new password once the auth client reports an authenticated session,
 * and shows a spinner with "Authenticating..." until then. The field text, loading flag and
 * success flag all live as state on PasswordResetViewModel. The screen reads that state, writes
 * each edit back into it and calls updatePassword from the button. Length and match checks are
 * derived here and decide whether the button is enabled. When updateSuccess turns true, the back
 * stack is cleared to its root and SignInScreen is pushed.
 */
package com.obrinix.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrinix.Padding
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.viewmodel.PasswordResetViewModel

import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import io.github.melmerex.vortex.screen.Screen
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus

import java.io.Serializable

/**
 * As an object, every navigation to this screen uses one instance, and it holds no form state
 * itself; everything the form shows comes from the view model.
 */
object PasswordResetScreen : Screen, Serializable {
    @Composable
    override fun Content() {
        val viewModel = koinScreenModel<PasswordResetViewModel>()
        // Delegating with by means each read subscribes Content to that state, so a change in the
        // view model recomposes the form.
        val newPassword by viewModel.newPassword
        val confirmPassword by viewModel.confirmPassword
        val isLoading by viewModel.isLoading
        val updateSuccess by viewModel.updateSuccess
        val navigator = LocalNavigator.current


        // Keyed on newPassword, so the check reruns only when the text changes: "abc1234" (7
        // chars) gives false, "abc12345" gives true. The inner state is never written, so it only
        // caches the result.
        val isMinLength by remember(newPassword) {
            mutableStateOf(newPassword.length >= 8)
        }

        // Two empty fields compare equal here, so this alone would count an untouched form as
        // matching.
        val isMatching by remember(newPassword, confirmPassword) {
            mutableStateOf(newPassword == confirmPassword)
        }

        // The blank check closes the gaps the two checks leave: eight spaces pass both the length
        // and the match test, but isNotBlank is false, so the button stays disabled.
        val validationStatus = isMinLength && isMatching && newPassword.isNotBlank()

        // The effect restarts each time updateSuccess changes and does nothing while it is false.
        // If the navigator is null, no navigation happens.
        LaunchedEffect(updateSuccess) {
            if (updateSuccess) {
                // Clearing to the root before the push leaves this screen off the stack, so back
                // from sign-in does not return to the reset form.
                navigator?.popUntilRoot()
                navigator?.push(
                    SignInScreen,
                )
            }
        }

        ConstrainedWidthContainer(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(Padding.medium),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Any status other than Authenticated falls to the else branch, so the form
                // appears only once a session exists.
                when (viewModel.supabaseClient.auth.sessionStatus.collectAsState().value) {
                    //User is logged in with a session
                    is SessionStatus.Authenticated -> {

                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "New password",
                                style = MaterialTheme.typography.displaySmall,
                                modifier = Modifier.padding(bottom = Padding.medium)
                            )
                            OutlinedTextField(
                                value = newPassword,
                                onValueChange = { viewModel.newPassword.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                visualTransformation = PasswordVisualTransformation(),
                                label = {
                                    Row(
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("New Password")
                                        // The hint is hidden while the field is empty, so an
                                        // untouched field shows no error.
                                        AnimatedVisibility(
                                            visible = isMinLength == false && newPassword.isNotBlank(),
                                        ) {
                                            Text(" (At least 8 characters)", fontSize = 8.sp, color = MaterialTheme.colorScheme.error)
                                        }
                                    }
                                },
                                singleLine = true,
                                isError = (isMinLength == false) && newPassword.isNotBlank(),
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            OutlinedTextField(
                                value = confirmPassword,
                                onValueChange = { viewModel.confirmPassword.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                visualTransformation = PasswordVisualTransformation(),
                                label = {
                                    Row(
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        Text("Confirm Password")
                                        // Keyed to the confirm field being non-empty, so the
                                        // mismatch hint waits until the user starts confirming.
                                        AnimatedVisibility(
                                            visible = isMatching == false && confirmPassword.isNotBlank(),
                                        ) {
                                            Text(" (Must match new password)", fontSize = 8.sp, color = MaterialTheme.colorScheme.error)
                                        }
                                    }
                                },
                                singleLine = true,
                                isError = (isMatching == false) && confirmPassword.isNotBlank()
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // While isLoading is true the button cannot be tapped, so
                            // updatePassword is not started again during a request.
                            Button(
                                onClick = { viewModel.updatePassword() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isLoading && validationStatus
                            ) {
                                // The spinner takes the place of the label inside the button while
                                // a request is running.
                                if (isLoading) {
                                    CircularProgressIndicator()
                                } else {
                                    Text(text = "Set New Password")
                                }
                            }
                        }
                    }
                    //No authenticated session yet
                    else -> {
                        CircularProgressIndicator()
                        Text("Authenticating...", modifier = Modifier.padding(top = 16.dp))
                    }
                }
            }
        }
    }
}
