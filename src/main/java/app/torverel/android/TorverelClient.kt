package app.torverel.android

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's client for the Torverel API and its session store. Tokens, session id, generation and
 * pending codes live in SharedPreferences, so every instance (view model, UploadWorker) shares them.
 */
class TorverelClient(context: Context) {
    private val context = context.applicationContext ?: context
    private val prefs = this.context.getSharedPreferences("torverel_session", Context.MODE_PRIVATE)

    val configured get() = listOf(BuildConfig.API_BASE_URL, BuildConfig.COGNITO_ENDPOINT, BuildConfig.COGNITO_CLIENT_ID).all { it.isNotBlank() }
    val sessionId: String? get() = prefs.getString(SESSION, null)
    val signedIn get() = prefs.getString(ACCESS, null) != null

    fun generation(): Long = prefs.getLong(GENERATION, 0L)

    fun invalidateAuthentication() = synchronized(lock) { prefs.edit().putLong(GENERATION, generation() + 1).apply() }

    /** Stores the AuthenticationResult of a Cognito answer as a new session, unless the generation moved on. */
    fun acceptNativeTokens(result: JSONObject, generation: Long) {
        val tokens = result.getJSONObject("AuthenticationResult")
        synchronized(lock) {
            check(generation == generation()) { text(R.string.client_la_sesion_ha_cambiado) }
            store(tokens.getString("AccessToken"), tokens.optString("RefreshToken"), true)
        }
    }

    /** False when there is no refresh token or Cognito refuses it; network failures propagate. */
    fun restoreSession(): Boolean = refresh()

    fun googleAuthorization(): Uri {
        check(configured && BuildConfig.HOSTED_SIGN_IN_URL.isNotBlank() && BuildConfig.SIGN_IN_REDIRECT_URI.isNotBlank()) {
            text(R.string.client_google_todavia_no_esta_configurado_en_este_entorno)
        }
        val state = randomToken()
        val verifier = randomToken()
        prefs.edit().putString(STATE, state).putString(VERIFIER, verifier).commit()
        return Uri.parse(BuildConfig.HOSTED_SIGN_IN_URL + "/oauth2/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", BuildConfig.COGNITO_CLIENT_ID)
            .appendQueryParameter("redirect_uri", BuildConfig.SIGN_IN_REDIRECT_URI)
            .appendQueryParameter("scope", text(R.string.client_openid_email_profile))
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", base64(sha256(verifier.toByteArray())))
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("identity_provider", "Google")
            .build()
    }

    /** Checks the hosted sign-in redirect against the kept state and exchanges its code (PKCE) for a new session. */
    fun completeLogin(uri: Uri) {
        val redirect = Uri.parse(BuildConfig.SIGN_IN_REDIRECT_URI)
        check(uri.scheme == redirect.scheme && uri.authority == redirect.authority && uri.path.orEmpty() == redirect.path.orEmpty()) {
            text(R.string.client_redireccion_invalida)
        }
        val state = prefs.getString(STATE, null)
        val verifier = prefs.getString(VERIFIER, null)
        prefs.edit().remove(STATE).remove(VERIFIER).apply()
        check(state != null && verifier != null && uri.getQueryParameter("state") == state) { text(R.string.client_estado_de_acceso_invalido) }
        uri.getQueryParameter("error")?.let {
            error(text(if (it == "access_denied") R.string.client_el_acceso_se_cancelo else R.string.client_no_se_completo_el_acceso_con_google_vuelve))
        }
        val code = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() } ?: error(text(R.string.client_falta_el_codigo_de_acceso))
        val form = listOf("grant_type" to "authorization_code", "client_id" to BuildConfig.COGNITO_CLIENT_ID, "code" to code,
            "redirect_uri" to BuildConfig.SIGN_IN_REDIRECT_URI, "code_verifier" to verifier)
            .joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }.toByteArray()
        val connection = URL(BuildConfig.HOSTED_SIGN_IN_URL + "/oauth2/token").openConnection() as HttpURLConnection
        val tokens = try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setFixedLengthStreamingMode(form.size)
            connection.outputStream.use { it.write(form) }
            if (connection.responseCode !in 200..299) error(text(R.string.client_no_se_completo_el_acceso_con_google_vuelve))
            JSONObject(connection.inputStream.use { it.bufferedReader().readText() })
        } finally {
            connection.disconnect()
        }
        synchronized(lock) { store(tokens.getString("access_token"), tokens.optString("refresh_token"), true) }
    }

    fun logout() = synchronized(lock) {
        prefs.edit().remove(ACCESS).remove(REFRESH).remove(SESSION).remove(STATE).remove(VERIFIER).remove(INVITE)
            .remove(MANAGER_INVITE).putLong(GENERATION, generation() + 1).apply()
    }

    fun pendingInvite(): String? = prefs.getString(INVITE, null)
    fun pendingManagerInvite(): String? = prefs.getString(MANAGER_INVITE, null)
    fun savePendingInvite(token: String) = prefs.edit().putString(INVITE, token).apply()
    fun clearPendingInvite() = prefs.edit().remove(INVITE).apply()
    fun savePendingManagerInvite(token: String) = prefs.edit().putString(MANAGER_INVITE, token).apply()
    fun clearPendingManagerInvite() = prefs.edit().remove(MANAGER_INVITE).apply()

    fun get(path: String) = call("GET", path, true)
    fun post(path: String, body: JSONObject) = call("POST", path, true, body)
    fun patch(path: String, body: JSONObject) = call("PATCH", path, true, body)
    fun put(path: String, body: JSONObject) = call("PUT", path, true, body)
    fun delete(path: String) = call("DELETE", path, true)
    fun publicGet(path: String) = call("GET", path, false)
    fun publicPost(path: String, body: JSONObject) = call("POST", path, false, body)
    fun publicPut(path: String, body: JSONObject) = call("PUT", path, false, body)

    /** Same user, event and CSV give the same key, so a repeated import is replayed rather than duplicated. */
    fun guestImportKey(meId: String, eventId: String, csv: String): String {
        require(meId.isNotBlank()) { text(R.string.client_vuelve_a_iniciar_sesion_antes_de_importar) }
        return "guest-import-v1-" + hex(sha256(JSONArray(listOf(meId, eventId, csv)).toString().toByteArray()))
    }

    fun mediaSummary(eventId: String, cursor: String?) =
        get("/events/$eventId/media/summary" + cursor?.let { "?cursor=" + Uri.encode(it) }.orEmpty())

    fun postAiJob(eventId: String, body: JSONObject, generation: Long, onJobId: (String) -> Unit): JSONObject {
        check(generation == generation()) { text(R.string.client_la_sesion_ha_cambiado) }
        return post("/events/$eventId/jobs", body).also { onJobId(it.getJSONObject("job").getString("id")) }
    }

    /**
     * Reserves a media id under the idempotency key, sends the bytes (skipped once the journal has
     * them) and completes. Throws UploadInterrupted as soon as active() turns false.
     */
    fun uploadFile(
        eventId: String, file: File, name: String, mime: String, key: String, journal: UploadJournal,
        active: () -> Boolean, onConnection: (HttpURLConnection) -> Unit, progress: (Int) -> Unit,
    ): JSONObject {
        fun <T> step(block: () -> T): T {
            if (!active()) throw UploadInterrupted()
            return try { block() } catch (failure: IOException) { if (!active()) throw UploadInterrupted() else throw failure }
        }
        if (!file.isFile) error(text(R.string.client_el_archivo_ya_no_esta_disponible))
        val size = file.length()
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(BUFFER); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        val hash = hex(digest.digest())
        val uploads = "/events/$eventId/media/uploads"
        val reservation = JSONObject().put("fileName", name).put("mimeType", mime).put("sizeBytes", size).put("sha256", hash).put("idempotencyKey", key)
        val mediaId = step { call("POST", uploads, true, reservation, true, onConnection) }.getString("mediaId")
        val kept = journal.mediaId
        if (kept == null) journal.saveReservation(mediaId) else check(kept == mediaId) { text(R.string.client_la_reserva_de_subida_cambio) }
        if (!journal.putComplete) {
            step {
                call("PUT", "$uploads/$mediaId/content", true, null, true, onConnection) { connection ->
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", mime)
                    connection.setFixedLengthStreamingMode(size)
                    progress(0)
                    var sent = 0L
                    var reported = 0
                    file.inputStream().use { input ->
                        connection.outputStream.use { output ->
                            val buffer = ByteArray(BUFFER)
                            while (true) {
                                if (!active()) throw UploadInterrupted()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                sent += read
                                val percent = (sent * 100 / size.coerceAtLeast(1)).toInt()
                                if (percent != reported) { reported = percent; progress(percent) }
                            }
                        }
                    }
                }
            }
            journal.markPutComplete()
        }
        return step { call("POST", "$uploads/$mediaId/complete", true, JSONObject().put("sha256", hash), true, onConnection) }.also { progress(100) }
    }

    private fun call(
        method: String, path: String, signed: Boolean, body: JSONObject? = null, upload: Boolean = false,
        onConnection: (HttpURLConnection) -> Unit = {}, send: ((HttpURLConnection) -> Unit)? = body?.let(::jsonBody),
    ): JSONObject {
        var retried = false
        while (true) {
            val token = if (signed) prefs.getString(ACCESS, null) ?: throw ApiException(null, 401, text(R.string.client_inicia_sesion)) else null
            val connection = URL(BuildConfig.API_BASE_URL + path).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                try {
                    connection.requestMethod = method
                } catch (_: ProtocolException) {
                    // The JDK's HttpURLConnection (JVM tests) has no PATCH; the stand-in honours the override.
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("X-HTTP-Method-Override", method)
                }
                connection.setRequestProperty("Accept", "application/json")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                onConnection(connection)
                send?.invoke(connection)
                val status = connection.responseCode
                if (status == 401 && token != null && !retried) {
                    retried = true
                    if (refresh()) continue
                }
                val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.bufferedReader().readText() }.orEmpty()
                if (status in 200..299) {
                    return if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { error(text(R.string.client_ocurrio_un_error_intentalo_de_nuevo)) }
                }
                val code = runCatching { JSONObject(raw).getJSONObject("error").optString("code") }.getOrNull()?.ifBlank { null }
                val message = (MESSAGES[code] ?: when (status) {
                    401 -> R.string.client_la_sesion_ha_caducado_vuelve_a_entrar
                    403 -> R.string.client_no_tienes_permiso_para_esta_accion
                    else -> null
                })?.let(::text)
                    ?: if (upload) text(R.string.client_error_al_subir_el_archivo_http_1_s, status.toString())
                    else text(R.string.client_no_se_pudo_completar_la_operacion_http_1, status)
                throw ApiException(code, status, message)
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun jsonBody(body: JSONObject): (HttpURLConnection) -> Unit = { connection ->
        val bytes = body.toString().toByteArray()
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
    }

    /** Renews the access token with the kept refresh token; a refused token ends the session. */
    private fun refresh(): Boolean {
        val token = prefs.getString(REFRESH, null) ?: return false
        val result = try {
            CognitoAuth.refresh(context, token).getJSONObject("AuthenticationResult")
        } catch (refused: CognitoException) {
            if (refused.reason != "NotAuthorizedException" && refused.reason != "UserNotFoundException") throw refused
            synchronized(lock) {
                if (prefs.getString(REFRESH, null) == token) {
                    prefs.edit().remove(ACCESS).remove(REFRESH).remove(SESSION).putLong(GENERATION, generation() + 1).apply()
                }
            }
            return false
        }
        synchronized(lock) {
            if (prefs.getString(REFRESH, null) != token) return signedIn
            store(result.getString("AccessToken"), result.optString("RefreshToken"), prefs.getString(SESSION, null) == null)
        }
        return true
    }

    /** A new session gets a new id and generation; a refresh token missing from the answer keeps the old one. */
    private fun store(access: String, refresh: String, newSession: Boolean) {
        val editor = prefs.edit().putString(ACCESS, access)
        if (refresh.isNotBlank()) editor.putString(REFRESH, refresh)
        if (newSession) editor.putString(SESSION, UUID.randomUUID().toString()).putLong(GENERATION, generation() + 1)
        editor.apply()
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    private fun randomToken() = base64(ByteArray(32).also(SecureRandom()::nextBytes))
    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private companion object {
        const val ACCESS = "accessToken"
        const val REFRESH = "refreshToken"
        const val SESSION = "sessionId"
        const val GENERATION = "generation"
        const val STATE = "signInState"
        const val VERIFIER = "signInVerifier"
        const val INVITE = "pendingInvite"
        const val MANAGER_INVITE = "pendingManagerInvite"
        const val BUFFER = 64 * 1024
        val lock = Any()
        val MESSAGES = mapOf(
            "guest_limit" to R.string.client_se_ha_alcanzado_el_limite_de_invitados_solicita,
            "event_limit" to R.string.client_se_ha_alcanzado_el_limite_del_evento,
            "invitation_not_found" to R.string.client_la_invitacion_no_existe_o_ha_caducado,
            "invitation_claimed_by_other" to R.string.client_esta_invitacion_ya_esta_vinculada_a_otra_cuenta,
            "companion_capacity" to R.string.client_ya_se_ha_completado_el_cupo_de_acompanantes,
            "companions_active" to R.string.client_primero_revoca_los_accesos_de_los_acompanantes_que,
            "principal_not_confirmed" to R.string.client_confirma_primero_la_asistencia_de_la_invitacion_principal,
            "ai_disabled" to R.string.client_la_creacion_con_ia_esta_desactivada,
            "cover_not_ready" to R.string.client_la_imagen_de_portada_todavia_no_esta_lista,
            "content_unavailable" to R.string.client_el_contenido_ya_no_esta_disponible,
            "invalid_date" to R.string.client_introduce_una_fecha_valida,
            "invalid_timezone" to R.string.client_introduce_una_zona_horaria_valida,
            "plan_unavailable" to R.string.client_plan_unavailable,
            "plan_features_managed" to R.string.client_plan_features_managed,
            "manager_invitation_changed" to R.string.client_manager_invitation_changed,
            "manager_invitation_self" to R.string.client_manager_invitation_self,
            "uploads_closed" to R.string.client_el_evento_aun_no_permite_subir_archivos,
            "reservation_expired" to R.string.client_la_reserva_ha_caducado_selecciona_el_archivo_de,
            "content_mismatch" to R.string.client_el_contenido_del_archivo_no_coincide_con_su,
            "transfer_incomplete" to R.string.client_la_transferencia_no_ha_terminado_todavia,
        )
    }
}
