/*
 * Koin module that builds the app's object graph: one Supabase client configured from settings,
 * shared singletons for storage, snackbars, the user state and the session, then repositories and
 * use cases, and finally view models. Singles are created once, on first request, and shared after
 * that. View models are factories, so every injection gets a fresh instance. Each get() is
 * resolved by the type of the constructor parameter it fills, so every type a constructor needs
 * must be declared here. getAsyncImageLoader sits beside the module and gives Coil a loader that
 * fetches network images through Ktor.
 */
package com.obrinix

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.network.ktor3.KtorNetworkFetcherFactory
import com.obrinix.domain.GetNextQuestionUseCase
import com.obrinix.domain.GetNextQuestionUseCaseImpl
import com.obrinix.domain.SubmitAnswerUseCase
import com.obrinix.domain.SubmitAnswerUseCaseImpl
import com.obrinix.domain.UserSessionManager
import com.obrinix.model.UserState
import com.obrinix.repository.AdminRepository
import com.obrinix.repository.AdminRepositoryImpl
import com.obrinix.repository.AuthRepository
import com.obrinix.repository.NotesRepository
import com.obrinix.repository.PracticeRepository
import com.obrinix.repository.PracticeRepositoryImpl
import com.obrinix.repository.TopicRepository
import com.obrinix.ui.SnackbarManager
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
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.dsl.bind
import org.koin.dsl.module

/** A system property, else the environment variable, else [default]. */
private fun setting(name: String, default: String): String =
    System.getProperty(name) ?: System.getenv(name) ?: default

val appModule = module {
    // The URL and key come from setting, so a JVM system property wins over an environment
    // variable of the same name, which in turn wins over the local default.
    single<SupabaseClient> {
        createSupabaseClient(
            supabaseUrl = setting("SUPABASE_URL", "http://127.0.0.1:54321"),
            supabaseKey = setting("SUPABASE_KEY", "local-anon-key")
        ) {
            // The reset link carries a code that exchangeCodeForSession trades for a session.
            install(Auth) { flowType = FlowType.PKCE }
            // Postgrest adds the client's table and RPC access alongside auth.
            install(Postgrest)
        }
    }
    single { Settings() }
    single { SnackbarManager() }
    // One state for every model; Koin finds it by class for MutableStateFlow<UserState?> and
    // StateFlow<UserState> parameters alike.
    single { MutableStateFlow(UserState()) } bind StateFlow::class
    // A single, so everything that asks for the session manager shares one instance.
    single { UserSessionManager(get(), get()) }

    single { TopicRepository(get()) }
    single { NotesRepository(get()) }
    single { AuthRepository(get()) }
    // Registered under the interface only, so consumers must ask for PracticeRepository rather
    // than the implementation; the admin repository and both use cases below work the same way.
    single<PracticeRepository> { PracticeRepositoryImpl(get()) }
    single<AdminRepository> { AdminRepositoryImpl(get()) }
    single<GetNextQuestionUseCase> { GetNextQuestionUseCaseImpl(get()) }
    single<SubmitAnswerUseCase> { SubmitAnswerUseCaseImpl(get()) }

    // A factory, so each screen gets its own view model and no state is shared between screens.
    factory { AuthViewModel(get(), get(), get()) }
    factory { SignInViewModel(get(), get(), get()) }
    factory { SignUpViewModel(get(), get(), get()) }
    factory { RequestPasswordResetViewModel(get(), get()) }
    factory { PasswordResetViewModel(get(), get(), get(), get()) }
    factory { CompleteProfileViewModel(get(), get(), get()) }
    factory { DashboardViewModel(get(), get(), get(), get()) }
    factory { HomeViewModel(get(), get(), get()) }
    factory { LearnViewModel(get(), get(), get(), get()) }
    // The caller supplies the topic id as a parameter when resolving; the other three arguments
    // come from the graph, and the note view model below follows the same pattern.
    factory { (topicId: String) -> TopicViewModel(topicId, get(), get(), get()) }
    factory { (noteId: String) -> NoteViewModel(noteId, get(), get(), get()) }
    factory { PracticeViewModel(get(), get(), get(), get(), get(), get(), get()) }
    factory { TeacherViewModel(get(), get()) }
    factory { AdminViewModel(get(), get(), get()) }
    factory { AboutUserViewModel(get(), get()) }
}

/** Coil's loader for [context], fetching network images with Ktor. */
fun getAsyncImageLoader(context: PlatformContext): ImageLoader =
    ImageLoader.Builder(context)
        .components { add(KtorNetworkFetcherFactory()) }
        .build()
