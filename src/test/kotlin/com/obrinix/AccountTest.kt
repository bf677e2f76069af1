package com.obrinix

import com.obrinix.viewmodel.SignInViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import org.junit.Test
import kotlin.test.assertEquals

class AccountTest : StandInTest() {
    @Test
    fun signInWithSeededAccountAuthenticates() {
        val model = get<SignInViewModel>()
        model.onEmailChange(STUDENT)
        model.onPasswordChange(STUDENT_PASSWORD)
        model.signIn()
        eventually("authenticated") { get<SupabaseClient>().auth.sessionStatus.value is SessionStatus.Authenticated }
        eventually("loading done") { !model.isLoading.value }
        assertEquals("", model.errorMessage.value)
    }

    @Test
    fun wrongPasswordShowsIncorrectEmailOrPassword() {
        val model = get<SignInViewModel>()
        model.onEmailChange(STUDENT)
        model.onPasswordChange("wrong-password")
        model.signIn()
        eventually("error") { model.errorMessage.value.isNotEmpty() }
        assertEquals("Incorrect email or password", model.errorMessage.value)
    }
}
