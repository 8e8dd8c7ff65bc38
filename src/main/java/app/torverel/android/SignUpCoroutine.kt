/*
 * Signs up a new user through a CognitoAuth SignUp call and then moves the view model's auth state
 * forward. The password is checked before any network call, and the response's UserConfirmed flag
 * picks between the login and confirm steps and their notices.
 */
package app.torverel.android

import android.app.Application
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun TorverelViewModel.signUpCoroutine(password: String, email: String, name: String) {
        // A failing check throws IllegalArgumentException carrying the localized password rule, so
        // nothing is sent.
        require(validPassword(password)) { getApplication<Application>().getString(R.string.auth_usa_al_menos_12_caracteres_mayuscula_minuscula_numero) }
        val normalizedEmail = email.trim()
        val attrs = JSONArray().put(JSONObject().put("Name", "email").put("Value", normalizedEmail))
        if (name.isNotBlank()) attrs.put(JSONObject().put("Name", "name").put("Value", name.trim()))
        val resp = io {
            CognitoAuth.call(
                getApplication<Application>(),
                "SignUp",
                CognitoAuth.clientBody().put("Username", normalizedEmail).put("Password", password).put("UserAttributes", attrs),
            )
        }
        mutable.update {
            it.copy(
                authStep = if (resp.optBoolean("UserConfirmed")) "login" else "confirm",
                authEmail = normalizedEmail,
                resendAt = System.currentTimeMillis() + 60_000,
                notice = if (resp.optBoolean("UserConfirmed")) getApplication<Application>().getString(R.string.event_cuenta_creada_ya_puedes_entrar) else getApplication<Application>().getString(R.string.event_te_hemos_enviado_un_codigo_para_verificar_tu),
            )
        }
    }
