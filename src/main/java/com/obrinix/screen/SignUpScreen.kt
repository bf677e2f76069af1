/*
 * Runs a two-page sign-up flow. Page 1 collects an email and password held in SignUpViewModel,
 * checks them locally and calls registerAccount. Page 2 appears once the model reports that a
 * verification email was sent, and it offers signUp. Separate LaunchedEffects tie model state to
 * the UI: they seed the email from prefillEmail, show and then clear errors through the snackbar,
 * watch the auth session status, and move to page 2. The page number is remembered only locally,
 * so it starts again at 1 whenever this content re-enters composition.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obrinix.LocalSnackbarHostState
import com.obrinix.LogoWithText
import com.obrinix.Padding
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.util.EMAIL_REGEX
import com.obrinix.viewmodel.SignUpViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import io.github.melmerex.vortex.screen.Screen
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.io.Serializable

/**
 * prefillEmail is only applied when it is not blank, so the default value means no prefill.
 */
data class SignUpScreen(val prefillEmail: String = "") : Screen, Serializable {

    @Composable
    override fun Content() {
        val model = koinScreenModel<SignUpViewModel>()
        val navigator = LocalNavigator.current
        val snackbarHostState = LocalSnackbarHostState.current

        // Keyed on Unit, so this runs once each time the content enters composition. It only fills
        // the email when the model's field is still blank, so an email the model already holds is
        // never overwritten.
        LaunchedEffect(Unit) {
            if (model.input_email.value.isBlank() && !prefillEmail.isBlank()) {
                model.onEmailChange(prefillEmail)
            }
        }

        // A value of 1 shows the form and 2 shows the verification message; any other value
        // renders only the spacers and the logo.
        var page by remember { mutableStateOf(1) }

        val email = model.input_email.value
        val password = model.input_password.value

        val validEmail = email.matches(EMAIL_REGEX)
        // Counts characters, so "1234567" fails and "12345678" passes.
        val strongPassword = password.length >= 8
        // The Sign up button on page 1 is enabled only when this and the loading check both allow
        // it.
        val isFormValid = email.isNotBlank() && password.isNotBlank() && validEmail && strongPassword

        // Keyed on the error text. Clearing it after the snackbar changes the key, so the effect
        // relaunches and does nothing on the empty string. Because the text is cleared, the same
        // message can be shown again later. showSnackbar suspends until the snackbar is dismissed,
        // and a new error that arrives meanwhile cancels this run and starts one for the new text.
        LaunchedEffect(model.errorMessage.value) {
            val errorText = model.errorMessage.value
            if (errorText.isNotEmpty()) {
                snackbarHostState.showSnackbar(errorText)
                model.errorMessage.value = ""
            }
        }

        // The collection does not end by itself and lasts while this content stays composed.
        // replaceAll empties the back stack, so Back cannot return to sign-up after
        // authentication. If navigator is null, nothing happens.
        LaunchedEffect(model) {
            model.supabaseClient.auth.sessionStatus.collect { status ->
                if (status is SessionStatus.Authenticated) {
                    navigator?.replaceAll(DashboardScreen)
                }
            }
        }

        // This only ever moves forward: if the flag later turns false, the page stays at 2.
        LaunchedEffect(model.emailVerificationSent.value) {
            if (model.emailVerificationSent.value) {
                page = 2
            }
        }

        //MAIN CONTENT
        ConstrainedWidthContainer(
            modifier = Modifier
                .fillMaxSize()
                .padding(Padding.medium)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This spacer and the one after the when block have equal weight, so the page
                // content sits centred above the logo.
                Spacer(Modifier.weight(1f))

                when (page) {
                    //PAGE 1: E-MAIL AND PASSWORD
                    1 -> {
                        Text(
                            text = "Sign up",
                            modifier = Modifier.padding(bottom = Padding.medium),
                            style = MaterialTheme.typography.displaySmall
                        )
                        OutlinedTextField(
                            value = model.input_email.value,
                            onValueChange = model::onEmailChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("E-mail address") },
                            isError = !validEmail && email.isNotBlank(),
                            singleLine = true
                        )

                        Spacer(Modifier.height(8.dp))

                        // The state is remembered inside the page-1 branch, so leaving that branch
                        // discards it and the password is hidden again on return.
                        var passwordVisible by remember { mutableStateOf(false) }
                        // This shadows the outer password, which holds the same model value.
                        val password = model.input_password.value

                        OutlinedTextField(
                            value = password,
                            onValueChange = model::onPasswordChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = {
                                Row {
                                    Text("Password")
                                    // The hint shows only for non-blank text shorter than 8
                                    // characters. "abc" shows it, "abcdefgh" hides it, and "   "
                                    // (spaces only) hides it because isNotBlank fails.
                                    AnimatedVisibility(visible = !strongPassword && password.isNotBlank()) {
                                        Text(" (min. 8 characters)")
                                    }
                                }
                            },
                            isError = !strongPassword && password.isNotBlank(),
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            singleLine = true,
                            trailingIcon = {
                                // Toggle only shown once something has been typed
                                AnimatedVisibility(visible = model.input_password.value.isNotEmpty()) {
                                    // The icon shows the action a tap performs: VisibilityOff
                                    // while the password is visible, Visibility while it is
                                    // hidden.
                                    val image =
                                        if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility
                                    val description =
                                        if (passwordVisible) "Hide password" else "Show password"
                                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                        Icon(image, description)
                                    }
                                }
                            })
                        Spacer(Modifier.height(16.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // If navigator is null, pop is skipped and the button does nothing.
                            OutlinedButton(
                                onClick = { navigator?.pop() },
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("Back")
                            }

                            Spacer(Modifier.width(10.dp))

                            // The button is disabled while isLoading is true, so it cannot start
                            // another registerAccount until the model clears the flag.
                            Button(
                                onClick = { model.registerAccount() },
                                modifier = Modifier.weight(1f),
                                enabled = isFormValid && !model.isLoading.value,
                            ) {
                                // The spinner replaces the label, while the disabled state keeps
                                // it from being tapped.
                                if (model.isLoading.value) {
                                    CircularProgressIndicator(modifier = Modifier.size(16.dp))
                                } else {
                                    Text("Sign up")
                                }
                            }
                        }
                    }
                    //PAGE 2: E-MAIL VERIFICATION MESSAGE
                    2 -> {
                        Text(
                            text = "Check your email",
                            modifier = Modifier.padding(bottom = Padding.medium),
                            style = MaterialTheme.typography.displaySmall,
                        )
                        Text("A verification email has been sent to your e-mail address. Please verify your email.", textAlign = TextAlign.Center)

                        Spacer(Modifier.height(16.dp))


                        // While loading, the spinner takes the button's place entirely. The page-2
                        // button has no form-validity gate and calls signUp rather than
                        // registerAccount.
                        if (model.isLoading.value) {
                            CircularProgressIndicator()
                        } else {
                            Button(
                                onClick = { model.signUp() },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Sign up")
                            }
                        }
                    }
                }

                Spacer(Modifier.weight(1f))
                // The second weighted spacer pushes the logo to the bottom, and the extra bottom
                // padding keeps it off the edge.
                LogoWithText(modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 30.dp))

            }
        }
    }
}
