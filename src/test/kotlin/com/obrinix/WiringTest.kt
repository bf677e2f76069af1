/*
 * Checks that appModule can build every screen model the screens request, and that the mutable and
 * read-only user state resolve to the same object.
 */
package com.obrinix

import com.obrinix.viewmodel.AboutUserViewModel
import com.obrinix.viewmodel.AdminViewModel
import com.obrinix.viewmodel.AuthViewModel
import com.obrinix.viewmodel.CompleteProfileViewModel
import com.obrinix.viewmodel.DashboardViewModel
import com.obrinix.viewmodel.HomeViewModel
import com.obrinix.viewmodel.LearnViewModel
import com.obrinix.viewmodel.NoteViewModel
import com.obrinix.viewmodel.PasswordResetViewModel
import com.obrinix.viewmodel.PracticeViewModel
import com.obrinix.viewmodel.RequestPasswordResetViewModel
import com.obrinix.viewmodel.SignInViewModel
import com.obrinix.viewmodel.SignUpViewModel
import com.obrinix.viewmodel.TeacherViewModel
import com.obrinix.viewmodel.TopicViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.junit.Test
import kotlin.test.assertSame

class WiringTest : StandInTest() {
    @Test
    fun appModuleResolvesEveryScreenModelTheScreensAskFor() {
        // Each call builds a model, so a missing or mistyped Koin definition fails this test;
        // topic and note models also need an id parameter.
        get<AuthViewModel>(); get<SignInViewModel>(); get<SignUpViewModel>(); get<RequestPasswordResetViewModel>()
        get<PasswordResetViewModel>(); get<CompleteProfileViewModel>(); get<DashboardViewModel>(); get<HomeViewModel>()
        get<LearnViewModel>(); get<PracticeViewModel>(); get<TeacherViewModel>(); get<AdminViewModel>(); get<AboutUserViewModel>()
        get<TopicViewModel>("topic-id"); get<NoteViewModel>("note-id")
        // Every model shares the one user state.
        assertSame(get<MutableStateFlow<*>>(), get<StateFlow<*>>())
    }
}
