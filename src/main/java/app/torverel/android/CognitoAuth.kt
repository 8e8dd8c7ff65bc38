/*
 * Talks to the Cognito user pool service through JSON POST requests. login and refresh each build
 * an InitiateAuth body on top of clientBody, which adds the client id, and pass it to call. call
 * names the operation in the X-Amz-Target header and returns the parsed response on a 2xx status.
 * On any other status it maps the error type to a localized message and throws CognitoException.
 * validPassword checks the local password rule without any network call.
 */
package app.torverel.android

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object CognitoAuth {
    fun login(context: Context, email: String, password: String): JSONObject =
        call(context, "InitiateAuth", clientBody()
            .put("AuthFlow", "USER_PASSWORD_AUTH")
            .put("AuthParameters", JSONObject().put("USERNAME", email).put("PASSWORD", password)))

    @Throws(IOException::class, JSONException::class)
    fun refresh(context: Context, token: String): JSONObject =
        call(context, "InitiateAuth", clientBody()
            .put("AuthFlow", "REFRESH_TOKEN_AUTH")
            .put("AuthParameters", JSONObject().put("REFRESH_TOKEN", token)))

    @Throws(JSONException::class)
    fun clientBody(): JSONObject = JSONObject().put("ClientId", BuildConfig.COGNITO_CLIENT_ID)

    @Throws(IOException::class)
    fun call(context: Context, operation: String, body: JSONObject): JSONObject {
        // The connection is opened before the try so that the finally block disconnects it on
        // every path, including when an error is thrown.
        val connection = (URL(BuildConfig.COGNITO_ENDPOINT).openConnection() as HttpURLConnection)
        try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1")
        connection.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityProviderService.$operation")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        // Error statuses carry their body on errorStream. Either stream may be null, which leaves
        // raw null.
        val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.use { it.bufferedReader().readText() }
        // A missing or non-JSON body becomes an empty object. A 2xx reply without a usable body
        // therefore returns {}, and an error reply without one falls to the generic message.
        val json = runCatching { JSONObject(raw ?: "") }.getOrDefault(JSONObject())
        if (code !in 200..299) {
            // Only the text after the last '#' is matched, so prefix#ExpiredCodeException gives
            // ExpiredCodeException. An absent type gives an empty string.
            val reason = json.optString("__type").substringAfterLast('#')
            val message = when (reason) {
                "NotAuthorizedException", "UserNotFoundException" ->
                    context.getString(R.string.auth_el_correo_o_la_contrasena_no_son_correctos)
                "UserNotConfirmedException" -> context.getString(R.string.auth_verifica_tu_correo_antes_de_entrar)
                "PasswordResetRequiredException" ->
                    context.getString(R.string.auth_necesitas_recuperar_tu_contrasena_antes_de_entrar)
                "UsernameExistsException" -> context.getString(R.string.auth_ya_existe_una_cuenta_con_este_correo_entra)
                "InvalidPasswordException" ->
                    context.getString(R.string.auth_usa_al_menos_12_caracteres_mayuscula_minuscula_numero)
                "InvalidParameterException" -> context.getString(R.string.auth_revisa_los_datos_introducidos)
                "TooManyRequestsException", "TooManyFailedAttemptsException", "LimitExceededException" ->
                    context.getString(R.string.auth_demasiados_intentos_espera_unos_minutos_antes_de_continuar)
                "CodeMismatchException" ->
                    context.getString(R.string.auth_el_codigo_no_es_correcto_revisalo_y_vuelve)
                "ExpiredCodeException" ->
                    context.getString(R.string.auth_el_codigo_ha_caducado_solicita_uno_nuevo)
                "EnableSoftwareTokenMFAException", "SoftwareTokenMFANotFoundException" ->
                    context.getString(R.string.auth_no_se_pudo_activar_el_autenticador_vuelve_a)
                else -> context.getString(R.string.auth_no_se_pudo_completar_el_acceso_intentalo_de)
            }
            throw CognitoException(reason, message)
        }
        return json
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Needs at least 12 characters, with an uppercase letter, a lowercase letter, a digit, and one
 * symbol that is neither a letter, a digit nor whitespace. For example, Abcdefghij1! passes, but
 * Abcdefghij12 fails because it has no symbol.
 */
fun validPassword(value: String) = value.length >= 12 && value.any(Char::isUpperCase) &&
    value.any(Char::isLowerCase) && value.any(Char::isDigit) &&
    value.any { !it.isLetterOrDigit() && !it.isWhitespace() }
