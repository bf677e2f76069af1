/*
 * Shows a modal dialog that lays out every entry of avatarList as a three-column grid of images
 * loaded by Coil. Tapping an image reports its file name through onAvatarSelected and then closes
 * the dialog through onDismissRequest. The Cancel button and a dismissal from outside the dialog
 * only call onDismissRequest. The caller therefore owns the open or closed state and must remove
 * the dialog when that callback fires.
 */
package com.obrinix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrinix.Padding
import com.obrinix.avatarList

@Composable
fun AvatarSelector(
    onDismissRequest: () -> Unit,
    onAvatarSelected: (String) -> Unit,
){
    AlertDialog(
        onDismissRequest = { onDismissRequest() },
        confirmButton = {
            TextButton(onClick = onDismissRequest) {
                Text("Cancel")
            }
        },
        title = {
            Text("Select your avatar")
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            LazyVerticalGrid(columns = GridCells.Fixed(3)) {
                    // Each file name becomes its own grid item, and the string goes straight to
                    // AsyncImage as the model, so it must be something Coil can load.
                    avatarList.forEach { fileName ->
                        item {
                            AsyncImage(
                                model = fileName,
                                contentDescription = "Profile picture",
                                modifier = Modifier
                                    .size(100.dp)
                                    .clickable {
                                        // One tap fires both callbacks: first the choice, then the
                                        // dismissal.
                                        onAvatarSelected(fileName)
                                        onDismissRequest()
                                    }
                                    .padding(Padding.medium)
                            )
                        }
                    }
                }
            }
        }
    )
}
