package app.torverel.android

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.torverel.stubs.StubServer
import java.net.URI
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-ins of stubs/, started once in this JVM on the port that the settings name. */
object Stubs {
    val server: StubServer by lazy { StubServer(URI(BuildConfig.API_BASE_URL).port).start() }
}

const val PASSWORD = "Secreta-Larga-1"

/** Launches MainActivity (with the test WorkManager) against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val workManager = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(
                    ApplicationProvider.getApplicationContext(),
                    Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
                )
                Stubs.server
                // FileProvider keeps each authority's roots in a static cache; every test has its own data folder.
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val stubs get() = Stubs.server
    val api get() = stubs.api
    val model: TorverelViewModel get() = ViewModelProvider(compose.activity)[TorverelViewModel::class.java]
    val state: TorverelState get() = model.state.value

    fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /** Runs the main looper, letting simulated time pass as real time does, until the condition holds. */
    fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out; state: $state" }
            Thread.sleep(20)
        }
    }

    /** Waits for the running action to end and returns the state it left. */
    fun settle(): TorverelState {
        until { !state.busy }
        return state
    }

    /** Waits for the running action to end and checks that it left no error. */
    fun ok(): TorverelState = settle().also { assertNull(it.error, it.error) }

    fun newEmail() = "u${UUID.randomUUID().toString().take(8)}@example.test"

    /** A confirmed user of the Cognito stand-in, signed in through the view model. */
    fun signIn(email: String = newEmail(), name: String = "Ana"): String {
        if (stubs.cognito.lastCode(email) == null) runCatching { stubs.cognito.createUser(email, PASSWORD, name) }
        model.nativeLogin(email, PASSWORD)
        until { state.signedIn && state.meId.isNotBlank() && !state.busy }
        return email
    }

    /** Creates an event through the view model and opens it. */
    fun createAndOpenEvent(title: String = "Boda de Ana"): TorverelEvent {
        model.loadRequestPlans()
        until { state.plans.isNotEmpty() && !state.busy }
        model.createEvent(title, "2030-06-01", "Europe/Madrid", "Sevilla", "Fiesta", "18:00", planId = state.plans.first().id)
        until { !state.busy && state.events.any { it.title == title } }
        val event = state.events.first { it.title == title }
        model.openEvent(event)
        until { state.selected?.id == event.id && state.sectionLoading.isEmpty() }
        return state.selected!!
    }
}
