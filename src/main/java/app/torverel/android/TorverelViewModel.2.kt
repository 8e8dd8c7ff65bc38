package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

// Account actions: native login, sign-up, confirmation, resending the code,
// forgotten password and password reset, each pushing its result into state.
// Members used here but declared in the other parts of this class:
//   private suspend fun handleAuth(result: JSONObject)
//   private fun act(block: suspend () -> Unit)
//   suspend fun <T> io(block: () -> T): T
class TorverelViewModel(application: Application) : AndroidViewModel(application) {

    private val client = TorverelClient()

    private val mutable = MutableStateFlow(TorverelState())

    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    private var challengeUsername: String? = null

    fun nativeLogin(email: String, password: String) {
        act {
            client.invalidateAuthentication()
            // Trimmed so every later call sends the same username that was stored in authEmail.
            val normalized = email.trim()
            mutable.update { it.copy(authEmail = normalized) }
            // Set before the call, so it holds the trimmed email even when login throws.
            challengeUsername = normalized
            try {
                handleAuth(io { CognitoAuth.login(getApplication(), normalized, password) })
            } catch (error: CognitoException) {
                // An unconfirmed account is sent to the code entry screen rather than left on
                // login.
                if (error.reason == "UserNotConfirmedException") {
                    mutable.update { it.copy(authScreen = "confirm") }
                }
                // An account that must reset its password goes straight to the forgotten password
                // flow.
                if (error.reason == "PasswordResetRequiredException") {
                    mutable.update { it.copy(authScreen = "forgot") }
                }
                // Rethrows after switching screens so that act still reports the failure to the
                // user.
                throw error
            }
        }
    }

    fun signUp(email: String, name: String, password: String) {
        act {
            val normalized = email.trim()
            // Clears earlier messages so only this attempt's outcome is shown.
            mutable.update { it.copy(loading = true, error = null, info = null, authEmail = normalized) }
            io {
                CognitoAuth.call(
                    getApplication(),
                    "SignUp",
                    CognitoAuth.clientBody()
                        .put("Username", normalized)
                        .put("Password", password)
                        .put("UserAttributes", JSONArray().put(JSONObject().put("Name", "email").put("Value", normalized)))
                )
            }
            mutable.update { it.copy(authScreen = "confirm", loading = false, info = getApplication<Application>().getString(R.string.event_cuenta_creada_revisa_tu_correo_y_confirma)) }
        }
    }

    fun confirmSignUp(code: String) {
        act {
            // Uses the authEmail saved by signUp, nativeLogin or forgotPassword, not a value
            // passed in.
            io {
                CognitoAuth.call(
                    getApplication(),
                    "ConfirmSignUp",
                    CognitoAuth.clientBody()
                        .put("Username", mutable.value.authEmail)
                        .put("ConfirmationCode", code.trim())
                )
            }
            mutable.update { it.copy(authScreen = "login", info = getApplication<Application>().getString(R.string.event_correo_verificado_entra_con_tu_contrasena)) }
        }
    }

    fun resendConfirmation() {
        act {
            // The same resendAt cooldown also gates forgotPassword, so one request blocks both for
            // 60 seconds.
            if (System.currentTimeMillis() < mutable.value.resendAt) {
                throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_espera_antes_de_solicitar_otro_codigo))
            }
            io {
                CognitoAuth.call(getApplication(), "ResendConfirmationCode", CognitoAuth.clientBody().put("Username", mutable.value.authEmail))
            }
            // Opens a 60 second window; a request made at t blocks further ones until t + 60000
            // ms.
            mutable.update { it.copy(info = getApplication<Application>().getString(R.string.event_codigo_enviado_revisa_tambien_la_carpeta_de_spam), resendAt = System.currentTimeMillis() + 60_000L) }
        }
    }

    fun forgotPassword(email: String) {
        act {
            if (System.currentTimeMillis() < mutable.value.resendAt) {
                throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_espera_antes_de_solicitar_otro_codigo))
            }
            val normalized = email.trim()
            io {
                CognitoAuth.call(getApplication(), "ForgotPassword", CognitoAuth.clientBody().put("Username", normalized))
            }
            // The message does not say whether the account exists; it is the same either way.
            mutable.update { it.copy(authScreen = "reset", authEmail = normalized, info = getApplication<Application>().getString(R.string.event_si_existe_una_cuenta_con_ese_correo_recibiras), resendAt = System.currentTimeMillis() + 60_000L) }
        }
    }

    fun resetPassword(code: String, password: String) {
        act {
            io {
                CognitoAuth.call(
                    getApplication(),
                    "ConfirmForgotPassword",
                    CognitoAuth.clientBody()
                        .put("Username", mutable.value.authEmail)
                        .put("ConfirmationCode", code.trim())
                        .put("Password", password)
                )
            }
            mutable.update { it.copy(authScreen = "login", loading = false, info = getApplication<Application>().getString(R.string.event_contrasena_actualizada_ya_puedes_entrar)) }
        }
    }

}
