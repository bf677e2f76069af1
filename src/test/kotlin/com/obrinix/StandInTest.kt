package com.obrinix

import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatform
import stubs.SupabaseStandIn
import java.io.File
import kotlin.test.fail

/**
 * Starts a fresh backend stand-in on a free port for each test and points appModule at it, as
 * the program's start does with the SUPABASE_URL setting.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class StandInTest {
    lateinit var standIn: SupabaseStandIn
    private lateinit var server: com.sun.net.httpserver.HttpServer
    /** Runs the snackbar collectors of one test; cancelled when it ends. */
    private val collectors = kotlinx.coroutines.CoroutineScope(Dispatchers.Default)

    @Before
    fun startStandIn() {
        // Main is set before Koin starts, so any model work dispatched to Main runs on mainThread.
        Dispatchers.setMain(mainThread)
        // Clearing the settings keeps a session stored by an earlier test from carrying over.
        Settings().clear()
        standIn = SupabaseStandIn(File("stubs/seed.json").readText())
        // Port 0 lets the system choose a free port; the real one is read back from
        // server.address.
        server = standIn.start(0)
        System.setProperty("SUPABASE_URL", "http://127.0.0.1:${server.address.port}")
        startKoin { modules(appModule) }
    }

    @After
    fun stopStandIn() {
        // The collectors are cancelled first, so no snackbar collection is still running when
        // Koin's objects go away.
        collectors.cancel()
        closeApp()
        server.stop(0)
        Settings().clear()
    }

    private fun closeApp() {
        // The client is closed before stopKoin, because get needs Koin to be running.
        runBlocking { get<SupabaseClient>().close() }
        stopKoin()
    }

    /** Closes the app's objects and creates them anew, keeping what it stored, as a restart does. */
    fun restartApp() {
        // The settings and the backend server are left running, so a session stored in the
        // settings survives the restart.
        closeApp()
        startKoin { modules(appModule) }
    }

    /** Stops the backend, as when the machine is offline. */
    fun stopBackend() = server.stop(0)

    /** Starts the backend again on its port, as when the machine is back online. */
    fun startBackend() { server = standIn.start(java.net.URI(System.getProperty("SUPABASE_URL")).port) }

    /** Collects the snackbar messages sent from now on. */
    fun snackbarMessages(): List<String> {
        // A synchronized list, because the collector appends from a Default thread while the test
        // thread reads it.
        val messages = java.util.Collections.synchronizedList(mutableListOf<String>())
        // The latch opens in onSubscription, so the method returns only once collection has begun,
        // and messages sent after the call are not missed.
        val started = java.util.concurrent.CountDownLatch(1)
        collectors.launch {
            get<com.obrinix.ui.SnackbarManager>().snackbarMessages.onSubscription { started.countDown() }.collect { messages += it }
        }
        started.await()
        return messages
    }

    /** Opens a link the stand-in printed, as a browser does. */
    fun open(link: String) = java.net.URI(link).toURL().readText()

    /**
     * Reified so that the type argument reaches Koin; the parameters are passed to definitions
     * that need them, such as a topic or note id.
     */
    inline fun <reified T : Any> get(vararg parameters: Any): T =
        KoinPlatform.getKoin().get { parametersOf(*parameters) }

    fun signIn(email: String, password: String) = runBlocking {
        get<SupabaseClient>().auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /** Waits up to ten seconds for [condition], as a person waits for the screen. */
    fun eventually(message: String = "condition", condition: () -> Boolean) = runBlocking {
        // Polls the condition every 20 ms. The timeout exception is caught and turned into a test
        // failure that names the message; an exception thrown by the condition is reported the
        // same way.
        try {
            withTimeout(10_000) { while (!condition()) delay(20) }
        } catch (e: Exception) {
            fail("Timed out waiting for $message")
        }
    }

    companion object {
        /**
         * Created once and shared by every test in the run.
         */
        val mainThread = newSingleThreadContext("main")
        /**
         * Accounts and passwords that must exist in the seed data.
         */
        const val ADMIN = "admin@obrinix.test"
        const val TEACHER = "teacher@obrinix.test"
        const val STUDENT = "student@obrinix.test"
        const val ADMIN_PASSWORD = "admin-pass-1"
        const val TEACHER_PASSWORD = "teacher-pass-1"
        const val STUDENT_PASSWORD = "student-pass-1"
    }
}
