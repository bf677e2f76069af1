/*
 * Tests the account flows end to end against the backend that the base class runs. The flows are
 * sign-in, sign-up with email confirmation, session restore after a restart, offline start,
 * profile completion, password reset by link, sign-out and account deletion. Each test gets view
 * models with get, starts an action and then waits with eventually. The wait is needed because the
 * actions return before their network calls finish. Links sent by the backend are read from
 * standIn.sentLinks and opened to confirm an address or reset a password.
 */
package com.obrinix

import com.obrinix.domain.UserSessionManager
import com.obrinix.model.Role
import com.obrinix.model.UserState
import com.obrinix.viewmodel.AuthViewModel
import com.obrinix.viewmodel.CompleteProfileViewModel
import com.obrinix.viewmodel.HomeViewModel
import com.obrinix.viewmodel.PasswordResetViewModel
import com.obrinix.viewmodel.RequestPasswordResetViewModel
import com.obrinix.viewmodel.SignInViewModel
import com.obrinix.viewmodel.SignUpViewModel
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserSession
import io.github.melmerex.vortex.model.screenModelScope
import kotlinx.coroutines.job
import kotlinx.serialization.json.Json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class AccountTest : StandInTest() {
    /**
     * True only while the client's session status is Authenticated; it is read afresh on every
     * access.
     */
    private val authenticated get() = get<SupabaseClient>().auth.sessionStatus.value is SessionStatus.Authenticated

    /**
     * Fills in and submits the sign-in form. It then waits until loading has stopped and either a
     * session exists or an error is shown, so callers can assert on either outcome.
     */
    private fun signInModel(email: String, password: String) = get<SignInViewModel>().apply {
        onEmailChange(email)
        onPasswordChange(password)
        signIn()
        eventually("sign-in finished") { !isLoading.value && (authenticated || errorMessage.value.isNotEmpty()) }
    }

    @Test
    fun signInWithSeededAccountAuthenticates() {
        val model = signInModel(STUDENT, STUDENT_PASSWORD)
        assertEquals("", model.errorMessage.value)
        assertTrue(authenticated)
    }

    @Test
    fun wrongPasswordShowsIncorrectEmailOrPassword() {
        assertEquals("Incorrect email or password", signInModel(STUDENT, "wrong-password").errorMessage.value)
    }

    @Test
    fun signUpNeedsTheConfirmationLinkThenSignsInAndStoresTheSession() {
        val model = get<SignUpViewModel>()
        model.onEmailChange("new.user@obrinix.test")
        model.onPasswordChange("new-user-pass")
        model.registerAccount()
        eventually("check your email") { model.emailVerificationSent.value }

        // registerAccount only sends the confirmation email, so signing up before the link is
        // opened must fail with the not-confirmed message.
        model.signUp()
        eventually("unconfirmed") { model.errorMessage.value.isNotEmpty() }
        assertEquals("Email not confirmed.", model.errorMessage.value)

        // Opening the last sent link confirms the address. After that, the same signUp call
        // succeeds and the session is stored under session_key.
        open(standIn.sentLinks.last())
        model.signUp()
        eventually("signed up") { model.isSignedUp.value }
        assertNotNull(get<Settings>().getStringOrNull("session_key"))

        // The address is taken now.
        val again = get<SignUpViewModel>()
        again.onEmailChange("new.user@obrinix.test")
        again.onPasswordChange("other-pass-1")
        again.registerAccount()
        // The duplicate is detected by an error message appearing while the verification flag
        // stays false.
        eventually("taken") { again.errorMessage.value.isNotEmpty() }
        assertTrue(!again.emailVerificationSent.value)
    }

    @Test
    fun restartWithStoredSessionLoadsTheUsersData() {
        signInModel(STUDENT, STUDENT_PASSWORD)
        // After restartApp, authentication has to come back from the stored session before the
        // user data is loaded.
        restartApp()
        eventually("session restored") { authenticated }
        runBlocking { get<UserSessionManager>().loadInitialUserData() }
        val state = get<MutableStateFlow<UserState>>().value
        assertEquals("Sara Student", state.profile?.name)
        assertEquals(listOf("Biology"), state.subjects.map { it.name })
        assertEquals(listOf("Biology Essentials"), state.enrolledCourses.map { it.courseName })
    }

    @Test
    fun offlineStartMarksTheStateOfflineUntilALoadSucceeds() {
        signInModel(STUDENT, STUDENT_PASSWORD)
        // Writes the current session to settings before the backend stops, so the restart has a
        // session to restore without network access.
        get<Settings>().putString("session_key", Json.encodeToString(UserSession.serializer(), get<SupabaseClient>().auth.currentSessionOrNull()!!))
        stopBackend()
        restartApp()
        eventually("session restored") { authenticated }
        runBlocking { get<UserSessionManager>().loadInitialUserData() }
        val state = get<MutableStateFlow<UserState>>().value
        // A load with the backend stopped must end with isOffline set and isLoading cleared.
        assertTrue(state.isOffline)
        assertTrue(!state.isLoading)

        // The stored session's profile check fails offline without an uncaught exception.
        val uncaught = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        // Collects exceptions that escape any thread, so a failing profile check would show up
        // here. The handler is reset in finally so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val signIn = get<SignInViewModel>()
            // The profile check counts as ended once the model's scope job has no child coroutines
            // left.
            eventually("profile check ended") { signIn.screenModelScope.coroutineContext.job.children.none() }
            assertEquals(emptyList(), uncaught.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null)
        }

        startBackend()
        // Once the backend is back, a refresh has to clear the offline flag.
        runBlocking { get<UserSessionManager>().refreshUserData() }
        assertTrue(!get<MutableStateFlow<UserState>>().value.isOffline, "back online")
    }

    @Test
    fun completeProfileInsertsAStudentProfile() {
        val signUp = get<SignUpViewModel>()
        signUp.onEmailChange("fresh@obrinix.test")
        signUp.onPasswordChange("fresh-pass-1")
        signUp.registerAccount()
        eventually("registered") { signUp.emailVerificationSent.value }
        open(standIn.sentLinks.last())
        signInModel("fresh@obrinix.test", "fresh-pass-1")

        // The new account is signed in but has no profile row yet. completeProfile must create one
        // with the student role and the chosen avatar, and HomeViewModel must then show the name.
        val model = get<CompleteProfileViewModel>()
        model.onNameChange("Fred Fresh")
        model.onAvatarSelected(avatarList.first())
        model.completeProfile()
        eventually("profile completed") { model.isProfileCompleted.value }
        val profile = get<MutableStateFlow<UserState>>().value.profile!!
        assertEquals(Role.STUDENT, profile.role)
        assertEquals(avatarList.first(), profile.avatar_url)
        val home = get<HomeViewModel>()
        eventually("home greets") { home.userName.value == "Fred Fresh" }
    }

    @Test
    fun resetLinkSignsInAndTheNewPasswordReplacesTheOld() {
        val request = get<RequestPasswordResetViewModel>()
        request.email.value = STUDENT
        request.sendResetEmail()
        eventually("email sent") { request.emailSent.value }
        val link = standIn.sentLinks.last()
        // The reset link must carry a code parameter; handing it to handleDeepLink signs the user
        // in.
        assertTrue("reset" in link && "code=" in link)

        get<AuthViewModel>().handleDeepLink(link)
        eventually("signed in by link") { authenticated }

        val messages = snackbarMessages()
        val reset = get<PasswordResetViewModel>()
        reset.newPassword.value = "brand-new-pass"
        reset.confirmPassword.value = "brand-new-pass"
        reset.updatePassword()
        eventually("updated") { reset.updateSuccess.value }
        assertEquals("Password updated successfully!", messages.last())

        // After sign-out, the old password must fail and the new one succeed, which shows the
        // update reached the backend.
        runBlocking { get<SupabaseClient>().auth.signOut() }
        assertEquals("Incorrect email or password", signInModel(STUDENT, STUDENT_PASSWORD).errorMessage.value)
        assertEquals("", signInModel(STUDENT, "brand-new-pass").errorMessage.value)
    }

    @Test
    fun passwordResetRefusesMismatchedAndShortPasswordsAndLinksWithoutCode() {
        // snackbarMessages collects messages from this point on. Each refused attempt adds one
        // message, so the counts 1, 2 and 3 tell the three attempts apart.
        val messages = snackbarMessages()
        val reset = get<PasswordResetViewModel>()
        reset.newPassword.value = "long-enough-1"
        reset.confirmPassword.value = "long-enough-2"
        reset.updatePassword()
        eventually("mismatch") { messages.isNotEmpty() }
        assertEquals("Passwords do not match", messages.last())

        reset.newPassword.value = "short"
        reset.confirmPassword.value = "short"
        reset.updatePassword()
        eventually("short") { messages.size == 2 }
        assertEquals("Password is too short", messages.last())

        // A reset link with no code parameter must be refused without signing anyone in.
        get<AuthViewModel>().handleDeepLink("https://app.reset-portal.example/?a=reset")
        eventually("no code") { messages.size == 3 }
        assertEquals("No code in link", messages.last())
        assertTrue(!reset.updateSuccess.value && !authenticated)
    }

    @Test
    fun signOutEndsTheSession() {
        signInModel(STUDENT, STUDENT_PASSWORD)
        get<HomeViewModel>().signOut()
        eventually("signed out") { get<SupabaseClient>().auth.sessionStatus.value is SessionStatus.NotAuthenticated }
    }

    @Test
    fun deleteAccountRemovesProfileAndLogin() {
        signInModel(TEACHER, TEACHER_PASSWORD)
        // Deletion signs the teacher out and removes the login, so signing in again with the same
        // password fails.
        get<HomeViewModel>().deleteAccount()
        eventually("signed out") { get<SupabaseClient>().auth.sessionStatus.value is SessionStatus.NotAuthenticated }
        assertEquals("Incorrect email or password", signInModel(TEACHER, TEACHER_PASSWORD).errorMessage.value)
    }
}
