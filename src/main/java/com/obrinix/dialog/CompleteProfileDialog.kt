/*
 * Shows a modal dialog where the user picks an avatar and types a name, then submits both through
 * CompleteProfileViewModel. The dialog reads the view model's input_avatarUrl, input_name,
 * isLoading and errorMessage state, so it recomposes whenever any of them changes. Tapping the
 * avatar circle opens AvatarSelector, and the URL it returns goes to onAvatarSelected. The confirm
 * button calls completeProfile. Any error message set on the view model appears as a snackbar and
 * is then cleared.
 */
package com.obrinix.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrinix.LocalSnackbarHostState
import com.obrinix.avatarList
import com.obrinix.ui.AvatarSelector
import com.obrinix.viewmodel.CompleteProfileViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator

@Composable
fun CompleteProfileDialog(
    onDismiss: () -> Unit,
) {
    // The view model comes from koinScreenModel rather than a local remember, so its input state
    // survives recomposition of this dialog.
    val viewModel = koinScreenModel<CompleteProfileViewModel>()
    val androidNavigator = LocalNavigator.current
    val snackbarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    // remember keeps the flag across recompositions, but it resets to false if the dialog leaves
    // the composition.
    var isAvatarSelectorShown = remember { mutableStateOf(false) }

    // Preselect the first avatar when none is set yet
    LaunchedEffect(Unit) {
        // The isNotEmpty guard keeps first() from throwing on an empty avatarList, and a non-blank
        // URL that is already set is left untouched.
        if(viewModel.input_avatarUrl.value.isBlank() && avatarList.isNotEmpty()) {
            viewModel.onAvatarSelected(avatarList.first())
        }
    }

    // Whitespace-only input counts as empty, so a name of "  " keeps the confirm button disabled.
    val isNameFilled = viewModel.input_name.value.isNotBlank()
    // The effect is keyed on the message text, so it restarts each time a different message is
    // set. Resetting the message to "" afterwards lets the same text trigger a snackbar again
    // later.
    LaunchedEffect(viewModel.errorMessage.value) {
        val errorMessage = viewModel.errorMessage.value
        if(errorMessage.isNotEmpty()) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so the reset
            // below runs only after it has gone.
            snackbarHostState.showSnackbar(errorMessage)

            // Changing the key restarts this effect once more, but it then sees an empty string
            // and does nothing.
            viewModel.errorMessage.value = ""
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    viewModel.completeProfile()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isNameFilled && !viewModel.isLoading.value
            ) {
                // The spinner replaces the label while a request is running, and the button is
                // disabled at the same time, so repeated taps are ignored.
                if (viewModel.isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                    )
                } else {
                    Text("Complete Profile")
                }
            }
        },
        title = {
            Text("Complete Your Profile")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The gray background shows through while AsyncImage is loading and behind the
                // text placeholder.
                Box(
                    modifier = Modifier.size(80.dp).clip(CircleShape).background(Color.Gray).clickable{
                        isAvatarSelectorShown.value = true
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // A blank URL falls back to the white "Avatar" label instead of an image.
                    if (viewModel.input_avatarUrl.value.isNotBlank()) {
                        AsyncImage(
                            viewModel.input_avatarUrl.value,
                            contentDescription = "Selected Avatar",
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Text("Avatar", color = Color.White)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Every keystroke is forwarded to onNameChange, and the field always shows
                // input_name, so the view model decides what text is displayed.
                OutlinedTextField(
                    value = viewModel.input_name.value,
                    onValueChange = viewModel::onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") }
                )
            }

            if(isAvatarSelectorShown.value) {
                // The arguments are positional: the first closes the selector by clearing the
                // flag, and the second passes the picked URL to onAvatarSelected.
                AvatarSelector(
                    { isAvatarSelectorShown.value = false },
                    { avatarUrl ->
                        viewModel.onAvatarSelected(avatarUrl)
                    },
                )
            }
        }
    )
}
