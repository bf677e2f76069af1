/*
 * Draws the brand mark and the wordmark side by side.
 */
package com.obrinix

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrinix.composeapp.generated.resources.Res
import com.obrinix.composeapp.generated.resources.logo
import com.obrinix.composeapp.generated.resources.logo_text
import org.jetbrains.compose.resources.painterResource

/** The logo mark followed by the logo lettering, centred in [modifier]'s width. */
@Composable
fun LogoWithText(modifier: Modifier = Modifier) {
    // spacedBy with CenterHorizontally keeps an 8 dp gap between the images and centres the pair
    // when the row is wider than they are; CenterVertically lines up the 40 dp mark and the 24 dp
    // lettering on their middles.
    Row(modifier, Arrangement.spacedBy(Padding.small, Alignment.CenterHorizontally), Alignment.CenterVertically) {
        Image(painterResource(Res.drawable.logo), contentDescription = "Logo", modifier = Modifier.height(40.dp))
        Image(painterResource(Res.drawable.logo_text), contentDescription = "Obrinix", modifier = Modifier.height(24.dp))
    }
}
