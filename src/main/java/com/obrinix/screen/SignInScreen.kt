/*
 * Shows the email and password sign-in form and sends the user on to other screens. The field
 * text, the loading flag and the error message live in a SignInViewModel obtained through Koin.
 * Each recomposition reads them and works out whether the fields are valid and whether the buttons
 * are enabled. Two effects run beside the layout: one shows a pending error in the snackbar and
 * then clears it, and the other moves to the dashboard once the session is authenticated. Sign Up
 * and Forgot password push their screens, each given the email typed so far.
 */
package com.obrinix.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.unit.dp
import com.obrinix.LocalSnackbarHostState
import com.obrinix.LogoWithText
import com.obrinix.Padding
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.util.EMAIL_REGEX
import com.obrinix.viewmodel.SignInViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import io.github.melmerex.vortex.screen.Screen
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.io.Serializable

/**
 * A single object instance, so the stack check in the session effect can find this screen in
 * navigator.items by equality.
 */
object SignInScreen : Screen, Serializable {

    @Composable
    override fun Content() {
        val model = koinScreenModel<SignInViewModel>()
        val navigator = LocalNavigator.current

        val input_email = model.input_email.value
        val input_password = model.input_password.value

        // Regex.matches must match the whole input, not just part of it, so a valid address
        // followed by stray text fails.
        val isEmailValid = EMAIL_REGEX.matches(input_email)
        // Only length is checked: "abc12" (5 characters) fails and "abc123" (6) passes.
        val isPasswordValid = input_password.length >= 6

        // An empty field disables the button even though that field is not drawn as an error.
        val isButtonEnabled = input_email.isNotBlank() && input_password.isNotBlank() && isEmailValid && isPasswordValid

        val snackbarHostState = LocalSnackbarHostState.current
        val errorMessage = model.errorMessage.value

        // Keyed on the message, so the effect restarts whenever the text changes. showSnackbar
        // suspends until the snackbar is dismissed, and only then is the message reset to "".
        // Resetting it changes the key, so the same text set again later shows again. If a new
        // message arrives while one is showing, the running effect is cancelled and the new text
        // is shown.
        LaunchedEffect(errorMessage) {
            val message = model.errorMessage.value
            if (message.isNotEmpty()) {
                snackbarHostState.showSnackbar(message)
                model.errorMessage.value = ""
            }
        }

        // Leave the sign-in screen as soon as a session is authenticated
        LaunchedEffect(model) {
            // collect never returns on its own. It runs until the screen leaves composition, and
            // replaceAll drops the stack so Back cannot return here. Once this screen has left the
            // stack (it still fades out), it no longer steers it: a later status would drop a
            // screen pushed since, such as the reset screen of a deep link.
            model.supabaseClient.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> if (navigator?.items?.contains(SignInScreen) == true) navigator.replaceAll(DashboardScreen)
                    else -> {}
                }
            }
        }

        ConstrainedWidthContainer(modifier = Modifier.fillMaxSize().padding(Padding.medium)) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This spacer and the one below the Forgot password link share the free height
                // equally. That centres the form and pushes the logo to the bottom.
                Spacer(modifier = Modifier.weight(1f))

                Text(modifier = Modifier.padding(bottom = Padding.medium),
                    text = "Sign in",
                    style = MaterialTheme.typography.displaySmall)

                // Typing goes through onEmailChange; the field shows whatever model.input_email
                // holds on the next recomposition.
                OutlinedTextField(
                    value = input_email,
                    onValueChange = model::onEmailChange,
                    label = { Text("Email") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    isError = !isEmailValid && input_email.isNotBlank()
                )
                Spacer(modifier = Modifier.height(Padding.small))

                // The toggle is kept only in composition, not in the model, so it starts hidden
                // again whenever this part is recreated.
                var passwordVisible by remember { mutableStateOf(false) }
                OutlinedTextField(
                    value = input_password,
                    onValueChange = model::onPasswordChange,
                    label = { Text("Password") },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    isError = !isPasswordValid && input_password.isNotBlank(),
                    trailingIcon = {
                        AnimatedVisibility(visible = model.input_password.value.isNotEmpty()) {
                            // The icon shows the action, not the current state: while the password
                            // is visible it offers VisibilityOff. The icon is shown only while the
                            // password is non-empty.
                            val image = if (passwordVisible)
                                Icons.Filled.VisibilityOff
                            else Icons.Filled.Visibility

                            val description = if (passwordVisible) "Hide password" else "Show password"

                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                Icon(imageVector = image, description)
                            }
                        }
                    }
                )

                Spacer(modifier = Modifier.height(Padding.medium))

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top) {

                    // Disabled while a sign-in is running. The current email is handed to
                    // SignUpScreen so the user need not type it again.
                    OutlinedButton(modifier = Modifier.weight(1f), enabled = !model.isLoading.value,  onClick = {
                        navigator?.push(SignUpScreen((model.input_email.value)))
                    }, content = {
                        Text("Sign Up")
                    })

                    Spacer(modifier = Modifier.width(10.dp))

                    Button(
                        modifier = Modifier.weight(1f),
                        onClick = { model.signIn() },
                        enabled = !model.isLoading.value && isButtonEnabled
                    ) {
                        // The spinner takes the label's place for as long as isLoading stays true.
                        if (model.isLoading.value) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp))
                        } else {
                            Text("Sign In")
                        }
                    }
                }

                Spacer(modifier = Modifier.height(Padding.small))

                // Unlike Sign Up, this link stays clickable during loading, and it passes the
                // current email to the reset-request screen.
                Text(
                    text = "Forgot password?",
                    modifier = Modifier
                        .clickable(onClick = {
                            navigator?.push(RequestPasswordResetScreen((model.input_email.value)))
                        })
                        .padding(Padding.micro)
                        .padding(horizontal = Padding.small),
                    color = MaterialTheme.colorScheme.primary
                )

                Spacer(modifier = Modifier.weight(1f))

                // The 30 dp bottom padding keeps the logo off the screen edge.
                LogoWithText(modifier = Modifier.fillMaxWidth().padding(bottom = 30.dp))
            }
        }
    }
}
