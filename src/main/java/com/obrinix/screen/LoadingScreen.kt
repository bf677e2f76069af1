/*
 * Shows a full-screen waiting view: a progress spinner in the open space above a full-width logo
 * with text near the bottom. Because it is a Serializable object, one shared instance serves every
 * navigation to it.
 */
package com.obrinix.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrinix.LogoWithText
import io.github.melmerex.vortex.navigator.LocalNavigator
import io.github.melmerex.vortex.screen.Screen
import java.io.Serializable

public object LoadingScreen : Screen, Serializable {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.current

        Column(
            Modifier
                .fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally
        ) {
            // These two equal-weight spacers split the leftover height between them, which centres
            // the spinner above the logo.
            Spacer(Modifier.weight(1f))
            CircularProgressIndicator()
            Spacer(Modifier.weight(1f))
            // It comes last in the column, so it sits at the bottom, 30 dp above the edge.
            LogoWithText(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 30.dp)
            )
        }
    }
}
