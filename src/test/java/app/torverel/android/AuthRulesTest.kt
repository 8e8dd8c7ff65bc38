package app.torverel.android

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthRulesTest : AppTest() {
    @Test
    fun validPasswordNeedsLengthCasesDigitAndSymbol() {
        // Each accepted password has at least 12 characters, upper and lower case, a digit and a
        // symbol. Accented letters and € count.
        listOf("Abcdefghij1!", "Ábcdefghíj1€", "Abcdefghij1!xyz").forEach { assertTrue(it, validPassword(it)) }
        // Each case lacks one of these in turn: length (11 characters), symbol, lower case, upper
        // case and digit. A trailing space does not pass as the symbol.
        listOf("Abcdefghi1!", "Abcdefghij12", "abcdefghij1!", "ABCDEFGHIJ1!", "Abcdefghijk!", "Abcdefghij1 ", "")
            .forEach { assertFalse(it, validPassword(it)) }
    }

    @Test
    fun mapsCognitoErrorsToMessagesReasonsAndSteps() {
        fun login(email: String, password: String = PASSWORD) = model.nativeLogin(email, password).let { settle() }
        val known = newEmail().also { stubs.cognito.createUser(it, PASSWORD) }
        val wrong = text(R.string.auth_el_correo_o_la_contrasena_no_son_correctos)
        // A wrong password and an unknown email get the same message. The user stays on the
        // "login" step.
        login(known, "Mala-Clave-9999").run { assertEquals(wrong, error); assertEquals("login", authStep); assertFalse(signedIn) }
        assertEquals(wrong, login(newEmail()).error)
        val unconfirmed = newEmail().also { stubs.cognito.createUser(it, PASSWORD, confirmed = false) }
        // An unconfirmed user is moved to "confirm", and the following confirmSignUp calls act on
        // that email.
        login(unconfirmed).run { assertEquals(text(R.string.auth_verifica_tu_correo_antes_de_entrar), error); assertEquals("confirm", authStep) }
        model.confirmSignUp("123456")
        // Before any resend, the code is expected to be reported as expired. After
        // resendConfirmation, a code that does not match gets the wrong-code message instead.
        assertEquals(text(R.string.auth_el_codigo_ha_caducado_solicita_uno_nuevo), settle().error)
        model.resendConfirmation(); settle()
        model.confirmSignUp("000000")
        assertEquals(text(R.string.auth_el_codigo_no_es_correcto_revisalo_y_vuelve), settle().error)
        val reset = newEmail().also { stubs.cognito.createUser(it, PASSWORD); stubs.cognito.requirePasswordReset(it) }
        login(reset).run { assertEquals(text(R.string.auth_necesitas_recuperar_tu_contrasena_antes_de_entrar), error); assertEquals("forgot", authStep) }
        model.signUp(known, "", PASSWORD)
        assertEquals(text(R.string.auth_ya_existe_una_cuenta_con_este_correo_entra), settle().error)
        // Calls Cognito directly, bypassing the view model, and returns the thrown
        // CognitoException for inspection.
        fun failure(operation: String, body: org.json.JSONObject) =
            runCatching { CognitoAuth.call(compose.activity, operation, body) }.exceptionOrNull() as CognitoException
        failure("SignUp", CognitoAuth.clientBody().put("Username", newEmail()).put("Password", "corta")).run {
            assertEquals("InvalidPasswordException", reason)
            assertEquals(text(R.string.auth_usa_al_menos_12_caracteres_mayuscula_minuscula_numero), message)
        }
        failure("Nope", CognitoAuth.clientBody()).run {
            assertEquals("UnknownOperationException", reason)
            assertEquals(text(R.string.auth_no_se_pudo_completar_el_acceso_intentalo_de), message)
        }
    }

    @Test
    fun refusesSignInRedirectsThatDoNotMatch() {
        // googleLogin opens the browser, and the state parameter is read back from the started
        // activity's URL through the Robolectric shadow.
        fun authorize(): String {
            model.googleLogin()
            return Uri.parse(shadowOf(compose.activity.application).nextStartedActivity.dataString).getQueryParameter("state")!!
        }
        fun complete(uri: String) = model.completeLogin(Uri.parse(uri)).let { settle().error }
        val invalid = text(R.string.client_redireccion_invalida)
        val badState = text(R.string.client_estado_de_acceso_invalido)
        val failed = text(R.string.client_no_se_completo_el_acceso_con_google_vuelve)
        val kept = authorize()
        // A foreign host and the app scheme with another path are both refused as invalid
        // redirects, before the state is looked at.
        assertEquals(invalid, complete("https://evil.example/signin?code=x&state=$kept"))
        assertEquals(invalid, complete("torverel-auth://other?code=x&state=$kept"))
        assertEquals(badState, complete("torverel-auth://signin?code=x&state=wrong"))
        // After the refused attempts above, the earlier state is no longer accepted. From here on,
        // each case starts a fresh authorize().
        assertEquals(badState, complete("torverel-auth://signin?code=x&state=$kept"))
        assertEquals(text(R.string.client_el_acceso_se_cancelo), complete("torverel-auth://signin?error=access_denied&state=${authorize()}"))
        assertEquals(failed, complete("torverel-auth://signin?error=server_error&state=${authorize()}"))
        assertEquals(text(R.string.client_falta_el_codigo_de_acceso), complete("torverel-auth://signin?state=${authorize()}"))
        // The code "forged" passes the redirect and state checks, so the failure has to come from
        // the code exchange.
        assertEquals(failed, complete("torverel-auth://signin?code=forged&state=${authorize()}"))
        assertFalse(state.signedIn)
        // A new client on the same activity also reports signed out, so no refused attempt left a
        // stored session.
        assertFalse(TorverelClient(compose.activity).signedIn)
    }
}
