package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private var challenge: JSONObject? = null

    private var challengeUsername: String? = null

    fun respondChallenge(code: String, password: String, attributes: Map<String, String>) {
        act {
            // Without a stored challenge there is no session to answer with, so the user must sign
            // in again.
            val challenge = this.challenge
                ?: throw IllegalArgumentException(
                    getApplication<Application>().getString(R.string.event_vuelve_a_iniciar_sesion),
                )
            val name = challenge.getString("ChallengeName")
            val responses = JSONObject().put("USERNAME", challengeUsername)
            // This is a var because MFA_SETUP replaces it with the session returned by
            // VerifySoftwareToken.
            var session = challenge.getString("Session")
            // Unknown challenge names fail before any network request is made.
            when (name) {
                "NEW_PASSWORD_REQUIRED" -> {
                    require(validPassword(password)) {
                        getApplication<Application>()
                            .getString(R.string.event_la_nueva_contrasena_no_cumple_los_requisitos)
                    }
                    responses.put("NEW_PASSWORD", password)
                    // Each attribute is sent with a "userAttributes." prefix, so "name" becomes
                    // "userAttributes.name".
                    attributes.forEach { (k, v) -> responses.put("userAttributes.$k", v) }
                }
                "MFA_SETUP" -> {
                    // Verify the authenticator code first; it yields a new session for the challenge response.
                    val verified = io {
                        CognitoAuth.call(
                            getApplication(),
                            "VerifySoftwareToken",
                            JSONObject()
                                .put("Session", session)
                                .put("UserCode", code.trim())
                                .put("FriendlyDeviceName", "Torverel Android"),
                        )
                    }
                    // Any status other than SUCCESS stops here, before RespondToAuthChallenge is
                    // called.
                    require(verified.optString("Status") == "SUCCESS") {
                        getApplication<Application>().getString(R.string.event_el_codigo_no_es_correcto)
                    }
                    session = verified.getString("Session")
                    // This writes the new session into the stored challenge object, so a later
                    // call to this method starts from the verified session rather than the spent
                    // one.
                    challenge.put("Session", session)
                }
                "SMS_MFA" -> responses.put("SMS_MFA_CODE", code.trim())
                "SOFTWARE_TOKEN_MFA" -> responses.put("SOFTWARE_TOKEN_MFA_CODE", code.trim())
                else -> error(
                    getApplication<Application>()
                        .getString(R.string.event_este_metodo_de_acceso_no_esta_disponible_recupera),
                )
            }
            val result = io {
                CognitoAuth.call(
                    getApplication(),
                    "RespondToAuthChallenge",
                    CognitoAuth.clientBody()
                        .put("ChallengeName", name)
                        .put("Session", session)
                        .put("ChallengeResponses", responses),
                )
            }
            handleAuth(result)
        }
    }
}
