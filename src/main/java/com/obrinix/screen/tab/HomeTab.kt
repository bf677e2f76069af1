/*
 * Builds the home tab: a greeting with the profile's first name, an avatar card that opens an
 * avatar picker, shortcut cards to the learn and practice tabs, a seven-day activity graph preview
 * and a row of account actions. The profile is read from LocalUserProfile, while avatar updates,
 * account deletion and sign-out go through HomeViewModel. showAvatarSelector is the only local
 * mutable state.
 */
package com.obrinix.screen.tab

import androidx.compose.runtime.Composable
import io.github.melmerex.vortex.tab.Tab
import java.io.Serializable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrinix.Padding
import com.obrinix.screen.PasswordResetScreen
import com.obrinix.ui.AvatarSelector
import com.obrinix.ui.LocalUserProfile
import com.obrinix.ui.theme.SemanticColors
import com.obrinix.ui.theme.themedSemanticColors
import com.obrinix.viewmodel.HomeViewModel
import io.github.melmerex.vortex.koin.koinScreenModel
import io.github.melmerex.vortex.navigator.LocalNavigator
import unnamed.Profile
import unnamed.SevenDayActivityGraphPreview

object HomeTab : Tab, Serializable {
    override val index: UInt = 2u

    @Composable
    override fun Content() {
        HomeTabContent()
    }
}

@Composable
fun HomeTabContent() {
	val model = koinScreenModel<HomeViewModel>()
	val navigator = LocalNavigator.current
	val coroutineScope = rememberCoroutineScope()
	var showAvatarSelector by remember { mutableStateOf(false) }
	val profile: Profile? = LocalUserProfile.current
	val colors: SemanticColors = themedSemanticColors()
	// The selector stays composed while the flag is true. Choosing an avatar calls updateAvatar,
	// and in this code only onDismissRequest clears the flag.
	if (showAvatarSelector) AvatarSelector(
		onDismissRequest = { showAvatarSelector = false },
		onAvatarSelected = {
			model.updateAvatar(it)
		})
	Column(
		modifier = Modifier
			.fillMaxSize()
			.verticalScroll(rememberScrollState())
			.padding(Padding.medium)
			.padding(vertical = Padding.extraLarge),
		verticalArrangement = Arrangement.spacedBy(Padding.medium, Alignment.Top),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		FlowRow(
			modifier = Modifier.fillMaxWidth(),
		) {
			Text("Hello, ", style = MaterialTheme.typography.displayMedium)
			// The name part animates in once the profile has a name. Only the text before the
			// first space is kept, so a name of "Mary Ann" greets as "Mary".
			AnimatedVisibility(profile?.name != null) {
				// Only the first name is shown
				Text(profile?.name?.split(" ")?.first().toString(), style = MaterialTheme.typography.displayMedium)
			}
		}

		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.Top
		) {

			Card(
				modifier = Modifier
					.clickable {
					showAvatarSelector = true
				}
					.weight(1f)
			) {
				// The image is loaded asynchronously from whatever model.userAvatar.value holds
				// when this composes.
				AsyncImage(
					model.userAvatar.value,
					contentDescription = "Avatar",
					modifier = Modifier.size(100.dp).padding(Padding.medium)
				)
			}

			Spacer(Modifier.width(Padding.medium))

			// The learn and practice cards push those tab objects onto the current navigator. With
			// no navigator, the clicks do nothing.
			Card(
				modifier = Modifier
					.clickable { navigator?.push(LearnTab) }
					.weight(1f),
				colors = CardDefaults.cardColors(containerColor = colors.successContainer)
			) {
				Text("Learn", Modifier.padding(Padding.medium))
			}
		}

		Card(
			modifier = Modifier
				.clickable {
					navigator?.push(PracticeTab)
				}
				.fillMaxWidth()
		) {
			Text("Practice", Modifier.padding(Padding.medium))
		}
		Spacer(Modifier.height(Padding.medium).padding(Padding.extraLarge))
		SevenDayActivityGraphPreview()
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(Padding.medium),
			verticalAlignment = Alignment.Top,
		) {

			// Deleting the account and signing out are both called directly on click, with no
			// confirmation step in this composable.
			Text("Delete account", modifier = Modifier
					.clickable { model.deleteAccount() },
				color = MaterialTheme.colorScheme.error)

			Text("Sign out", modifier = Modifier
					.clickable { model.signOut() })

			Text(text = "New password",
				modifier = Modifier
					.clickable {
					// The password reset screen is pushed on the parent of the navigator holding
					// this tab, one level up. Nothing happens when either navigator is missing.
					navigator?.parent?.push(PasswordResetScreen)
				},
			)

		}
	}
}
