package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private var challenge: JSONObject? = null
    private var sessionInitializationStarted = false
    internal val client = TorverelClient(application)
    private val work = WorkManager.getInstance(application)
    internal val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable
    private var challengeUsername: String = ""

    private suspend fun handleAuth(result: JSONObject) {
        if (result.has("AuthenticationResult")) {
            // The generation is read before the tokens are accepted and is passed along with them.
            val generation = client.generation()
            client.acceptNativeTokens(result, generation)
            // On a new sign-in, queued uploads and their files are dropped so nothing from before
            // this sign-in carries over to the new tokens.
            io {
                work.cancelAllWorkByTag("torverel_upload")
                File(getApplication<Application>().filesDir, "uploads").listFiles()?.forEach { it.delete() }
            }
            challenge = null
            mutable.update {
                it.copy(
                    screen = "login",
                    mfaSecret = null,
                    requiredAttributes = emptyList(),
                    signedIn = true,
                )
            }
            loadMeInternal()
            refreshEventsInternal()
            return
        }
        val parameters = result.optJSONObject("ChallengeParameters") ?: JSONObject()
        // Prefers USERNAME, then USER_ID_FOR_SRP, and otherwise keeps the name from the previous
        // challenge step.
        challengeUsername = parameters.optString("USERNAME").ifBlank { parameters.optString("USER_ID_FOR_SRP").ifBlank { challengeUsername } }
        // MFA challenges fall through this block unchanged and are stored by the second `when`.
        // Only the challenges that need extra preparation return here.
        when (result.optString("ChallengeName")) {
            "SMS_MFA", "SOFTWARE_TOKEN_MFA" -> Unit
            "NEW_PASSWORD_REQUIRED" -> {
                // Malformed or absent requiredAttributes is treated as an empty list rather than
                // failing the sign-in.
                val required = try {
                    JSONArray(parameters.optString("requiredAttributes", "[]"))
                } catch (_: Throwable) {
                    JSONArray()
                }
                // For example, "userAttributes.email" becomes "email".
                val attributes = (0 until required.length()).map { required.getString(it).removePrefix("userAttributes.") }
                challenge = result
                mutable.update { it.copy(screen = "new_password", requiredAttributes = attributes) }
                return
            }
            "MFA_SETUP" -> {
                val setup = io { CognitoAuth.call(getApplication<Application>(), "AssociateSoftwareToken", JSONObject().put("Session", result.getString("Session"))) }
                // The setup call issues a new session that the following verification must use
                result.put("Session", setup.getString("Session"))
                challenge = result
                mutable.update {
                    it.copy(
                        screen = "mfa_setup",
                        mfaSecret = setup.getString("SecretCode"),
                        requiredAttributes = emptyList(),
                    )
                }
                return
            }
        }
        when (result.optString("ChallengeName")) {
            "SMS_MFA", "SOFTWARE_TOKEN_MFA" -> {
                challenge = result
                mutable.update { it.copy(screen = "mfa", requiredAttributes = emptyList()) }
            }
            else -> {
                // Any other challenge name clears the attribute list and is reported as an error.
                mutable.update { it.copy(requiredAttributes = emptyList()) }
                throw IllegalStateException(getApplication<Application>().getString(R.string.event_el_acceso_requiere_un_metodo_no_disponible_recupera))
            }
        }
    }
    fun restoreSession() {
        // This runs at most once per view model, so later calls do nothing even if the first
        // restore found no session.
        if (sessionInitializationStarted) {
            return
        }
        sessionInitializationStarted = true
        act {
            val active = io { client.restoreSession() }
            mutable.update { it.copy(signedIn = active) }
            if (active) {
                loadMeInternal()
                refreshEventsInternal()
            }
        }
    }
}
