/*
 * Shows a password-reset request form and, once the view model's emailSent flag turns true, a
 * confirmation view in its place. The email text, loading flag and sent flag all live in
 * RequestPasswordResetViewModel, which koinScreenModel supplies. The screen only reads these and
 * writes the email. Each edit to the field goes into model.email, which recomputes the regex check
 * that gates the button. Pressing the button hands off to sendResetEmail. An optional prefillEmail
 * seeds the field once, on entry.
 */
package com.obrinix.screen

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrinix.Padding
import com.obrinix.ui.ConstrainedWidthContainer
import com.obrinix.util.EMAIL_REGEX
import com.obrinix.viewmodel.RequestPasswordResetViewModel

import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.screen.Screen

import java.io.Serializable

/**
 * The prefillEmail default of "" means no seeding, because the effect below checks isNotBlank.
 */
data class RequestPasswordResetScreen(
    val prefillEmail: String = "",
) : Screen, Serializable {
    @Composable
    override fun Content() {
        val model = koinScreenModel<RequestPasswordResetViewModel>()
        val email = model.email
        
        val loading = model.isLoading
        val emailSent = model.emailSent
        // Keyed on the current email text, so the EMAIL_REGEX match is recomputed only when the
        // text changes, not on every recomposition.
        val emailValid = remember(email.value) { mutableStateOf(email.value.matches(EMAIL_REGEX)) }

        // Use the prefilled address only if the user hasn't entered one yet
        LaunchedEffect(Unit) {
            // Keyed on Unit, this runs once each time Content enters composition, not on
            // recomposition, so typing never triggers it again.
            if (model.email.value.isBlank() && prefillEmail.isNotBlank()) model.email.value = prefillEmail
        }

        ConstrainedWidthContainer(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(Padding.medium),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The confirmation view reads the address back from the model. The chip's empty
                // onClick makes it display-only.
                if (emailSent.value) {
                    Icon(
                        imageVector = Icons.Default.MarkEmailUnread,
                        contentDescription = "E-mail sent",
                        modifier = Modifier.size(64.dp).padding(bottom = Padding.medium)
                    )
                    Text(text = "Check your email", modifier = Modifier.padding(bottom = Padding.medium), style = MaterialTheme.typography.displaySmall)
                    SuggestionChip(onClick = {}, label = { Text(model.email.value) })
                } else {
                    Text(text ="Reset password", modifier = Modifier.padding(bottom = Padding.medium), style = MaterialTheme.typography.displaySmall,)
                    Text(text ="Enter your email to receive a password reset link.")
                    Spacer(Modifier.height(Padding.medium))

                    OutlinedTextField(
                        value = model.email.value,
                        onValueChange = { model.email.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("email") },
                        isError = !emailValid.value && email.value.isNotBlank(),
                        singleLine = true
                    )
                    Spacer(Modifier.height(Padding.medium))
                    Button(
                        modifier = Modifier.fillMaxWidth().animateContentSize(),
                        onClick = { model.sendResetEmail() },
                        enabled = !loading.value && emailValid.value && !email.value.isBlank(),
                    ) {
                        // The spinner replaces the label while loading. animateContentSize on the
                        // button smooths the size change between the two.
                        if (loading.value) {
                            CircularProgressIndicator()
                        } else {
                            Text("Send Reset Link")
                        }
                    }
                }
            }
        }
    }
}
