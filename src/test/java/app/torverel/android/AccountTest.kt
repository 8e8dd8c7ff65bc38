package app.torverel.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {
    private fun fill(label: Int, value: String) = compose.onNodeWithText(text(label)).performScrollTo().performTextInput(value)
    private fun tap(label: Int) = compose.onNodeWithText(text(label)).performScrollTo().performClick()

    @Test
    fun signsInWithEmailFromTheLoginScreen() {
        val email = newEmail()
        stubs.cognito.createUser(email, PASSWORD, "Ana")
        compose.onNodeWithText(text(R.string.auth_correo_electronico)).performTextInput(email)
        compose.onNodeWithText(text(R.string.auth_contrasena)).performTextInput(PASSWORD)
        compose.onNodeWithText(text(R.string.auth_entrar)).performScrollTo().performClick()
        until { state.signedIn && state.meId.isNotBlank() }
        assertEquals(email, state.meEmail)
        model.logout()
        until { !state.signedIn }
        assertFalse(state.signedIn)
        assertTrue(state.events.isEmpty())
        assertFalse(TorverelClient(compose.activity).signedIn)
        compose.onNodeWithText(text(R.string.auth_entrar)).assertExists()
    }

    @Test
    fun restoresTheKeptSessionOnTheNextStart() {
        val email = signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var fresh: TorverelViewModel
            scenario.onActivity { fresh = ViewModelProvider(it)[TorverelViewModel::class.java] }
            assertNotEquals(model, fresh)
            until { fresh.state.value.run { signedIn && meEmail == email && !busy } }
        }
    }

    @Test
    fun deletesTheAccount() {
        signIn()
        val id = state.meId
        model.requestAccountDeletion()
        until { state.notice == text(R.string.event_solicitud_de_baja_registrada) }
        assertTrue(id in stubs.api.deletedAccounts)
        assertFalse(state.signedIn)
        assertFalse(TorverelClient(compose.activity).signedIn)
    }

    @Test
    fun retriesLoadingTheAccountAfterAFailure() {
        val email = newEmail()
        stubs.cognito.createUser(email, PASSWORD, "Ana")
        synchronized(stubs.api) { // Cognito answers; the API waits, then goes away until /me has failed
            model.nativeLogin(email, PASSWORD)
            until { state.signedIn }
            stubs.stop()
            until { !state.busy }
            stubs.start()
        }
        assertEquals(text(R.string.event_sin_conexion_intentalo_de_nuevo), state.error)
        assertEquals("", state.meId)
        model.retryAccountInitialization()
        until { state.meId.isNotBlank() && !state.busy }
        assertEquals(email, state.meEmail)
        assertEquals(null, state.error)
    }

    @Test
    fun signsUpConfirmsAndResendsTheCodeWithItsCooldown() {
        val email = newEmail()
        tap(R.string.auth_crear_cuenta)
        fill(R.string.auth_tu_nombre_opcional, "Eva")
        fill(R.string.auth_correo_electronico, email)
        fill(R.string.auth_nueva_contrasena, PASSWORD)
        fill(R.string.auth_repite_la_contrasena, PASSWORD)
        tap(R.string.auth_crear_cuenta)
        until { state.authStep == "confirm" && !state.busy }
        val first = stubs.cognito.lastCode(email)!!
        model.resendConfirmation() // the sign-up's own code opened the 60 s window
        assertEquals(text(R.string.event_espera_antes_de_solicitar_otro_codigo), settle().error)
        assertEquals(first, stubs.cognito.lastCode(email))
        model.logout() // comes back later: sign-in sends the unconfirmed account to the code step
        model.nativeLogin(email, PASSWORD)
        until { state.authStep == "confirm" && !state.busy }
        model.resendConfirmation()
        assertEquals(text(R.string.event_codigo_enviado_revisa_tambien_la_carpeta_de_spam), settle().notice)
        val second = stubs.cognito.lastCode(email)!!
        assertNotEquals(first, second)
        model.resendConfirmation()
        assertEquals(text(R.string.event_espera_antes_de_solicitar_otro_codigo), settle().error)
        assertEquals(second, stubs.cognito.lastCode(email))
        fill(R.string.auth_codigo_de_verificacion, second)
        tap(R.string.auth_verificar_correo)
        until { state.authStep == "login" && !state.busy }
        assertEquals(text(R.string.event_correo_verificado_entra_con_tu_contrasena), state.notice)
        signIn(email)
        assertEquals("Eva", state.meName)
    }

    @Test
    fun resetsAForgottenPasswordWithTheCode() {
        val email = newEmail()
        stubs.cognito.createUser(email, PASSWORD, "Ana")
        tap(R.string.auth_he_olvidado_mi_contrasena)
        fill(R.string.auth_correo_electronico, email)
        tap(R.string.auth_enviar_codigo)
        until { state.authStep == "reset" && !state.busy }
        fill(R.string.auth_codigo_de_verificacion, stubs.cognito.lastCode(email)!!)
        fill(R.string.auth_nueva_contrasena, "Otra-Clave-2024")
        fill(R.string.auth_repite_la_contrasena, "Otra-Clave-2024")
        tap(R.string.auth_guardar_contrasena)
        until { state.authStep == "login" && !state.busy }
        assertEquals(text(R.string.event_contrasena_actualizada_ya_puedes_entrar), state.notice)
        model.nativeLogin(email, "Otra-Clave-2024")
        until { state.signedIn && state.meEmail == email }
    }

    @Test
    fun answersTheNewPasswordChallengeWithItsAttributes() {
        val email = newEmail()
        stubs.cognito.createUser(email, PASSWORD)
        stubs.cognito.requireNewPassword(email, "name")
        model.nativeLogin(email, PASSWORD)
        until { state.authStep == "new_password" && !state.busy }
        assertEquals(listOf("name"), state.requiredAuthAttributes)
        model.respondChallenge("", "Nueva-Clave-2024", mapOf("name" to "Eva"))
        until { state.signedIn && state.meId.isNotBlank() && !state.busy }
        assertEquals("Eva", state.meName)
    }

    @Test
    fun answersSmsAndAuthenticatorCodes() {
        for (kind in listOf("SMS_MFA", "SOFTWARE_TOKEN_MFA")) {
            val email = newEmail()
            stubs.cognito.createUser(email, PASSWORD)
            stubs.cognito.requireMfa(email, kind)
            model.nativeLogin(email, PASSWORD)
            until { state.authStep == "mfa" && !state.busy }
            assertFalse(state.signedIn)
            model.respondChallenge(if (kind == "SMS_MFA") stubs.cognito.lastCode(email)!! else stubs.cognito.totp(email)!!, "", emptyMap())
            until { state.signedIn && state.meEmail == email && !state.busy }
            model.logout()
        }
    }

    @Test
    fun setsUpTheAuthenticatorWithTheShownKey() {
        val email = newEmail()
        stubs.cognito.createUser(email, PASSWORD)
        stubs.cognito.requireMfa(email, "MFA_SETUP")
        model.nativeLogin(email, PASSWORD)
        until { state.authStep == "mfa_setup" && !state.busy }
        val key = state.mfaSetupKey!!
        compose.onNodeWithText(key).assertExists()
        fill(R.string.auth_codigo_de_verificacion, stubs.cognito.totp(email)!!)
        tap(R.string.auth_activar_verificacion)
        until { state.signedIn && state.meEmail == email && !state.busy }
        assertEquals(null, state.mfaSetupKey)
    }

    @Test
    fun signsInWithGoogleThroughTheBrowserAndTheRedirect() {
        fun browse(): Uri {
            val browser = shadowOf(compose.activity.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertTrue(browser.dataString!!.startsWith(BuildConfig.HOSTED_SIGN_IN_URL + "/oauth2/authorize?"))
            val page = URL(browser.dataString).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            assertEquals(302, page.responseCode)
            return Uri.parse(page.getHeaderField("Location")).also { assertTrue(it.toString().startsWith(BuildConfig.SIGN_IN_REDIRECT_URI + "?code=")) }
        }
        tap(R.string.auth_continuar_con_google)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, browse()))
        until { state.signedIn && state.meEmail.endsWith("@gmail.example") && !state.busy }
        model.logout()
        model.googleLogin() // the redirect may also start the app anew
        val intent = Intent(Intent.ACTION_VIEW, browse()).setClass(compose.activity, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var fresh: TorverelViewModel
            scenario.onActivity { fresh = ViewModelProvider(it)[TorverelViewModel::class.java] }
            until { fresh.state.value.run { signedIn && meEmail.endsWith("@gmail.example") && !busy } }
        }
    }
}
