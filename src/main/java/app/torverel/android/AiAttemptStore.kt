/*
 * Keeps one AI-attempt receipt per actor, event, source and style tuple in private shared
 * preferences, so an interrupted request can be replayed with the same idempotency key. begin
 * either resumes the stored receipt or issues a fresh random key. confirm attaches the server's
 * job id after checking that the receipt was not replaced. read parses and validates what write
 * stored. The public methods lock the same instance, so their read-then-write steps do not
 * interleave within it.
 */
package app.torverel.android

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AiAttemptStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("ai_attempt_receipts", Context.MODE_PRIVATE)

    private fun storageKey(actorId: String, eventId: String, sourceId: String, styleId: String): String {
        // Each part must be non-blank and at most 128 characters, or the call fails before any
        // hashing.
        if (listOf(actorId, eventId, sourceId, styleId).any { it.isBlank() || it.length > 128 }) throw IllegalArgumentException(context.getString(R.string.ai_vuelve_a_entrar_y_selecciona_una_foto_y))
        // Canonical encoding prevents opaque IDs containing separators from aliasing another account/scope.
        val tuple = JSONArray(listOf(actorId, eventId, sourceId, styleId)).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(tuple.toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a negative byte such as -1 into "ff", giving a fixed
        // 64-character lowercase hex key.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    @Synchronized
    fun read(actorId: String, eventId: String, sourceId: String, styleId: String): AiAttempt? {
        val key = storageKey(actorId, eventId, sourceId, styleId)
        // A missing receipt yields null, while a stored but unreadable one throws below.
        val raw = prefs.getString(key, null) ?: return null
        return try {
            val value = JSONObject(raw)
            check(value.getInt("version") == 1)
            val idempotencyKey = value.getString("idempotencyKey")
            // The round trip rejects ids that parse but are not in canonical form, such as
            // uppercase hex.
            check(UUID.fromString(idempotencyKey).toString() == idempotencyKey)
            // optString returns an empty string when jobId is absent, and that empty string
            // becomes null.
            val jobId = value.optString("jobId").takeIf(String::isNotBlank)
            if (jobId != null) check(UUID.fromString(jobId).toString() == jobId)
            AiAttempt(key, idempotencyKey, jobId)
        } catch (_: Exception) {
            throw IllegalStateException(context.getString(R.string.ai_no_se_puede_recuperar_el_intento_de_ia))
        }
    }

    // A pending receipt is resumed even if the server had not yet returned a job_id
    // when the render connection dropped. The same idempotency key must be replayed.
    @Synchronized
    fun begin(actorId: String, eventId: String, sourceId: String, styleId: String, newAttempt: Boolean): AiAttempt {
        val current = read(actorId, eventId, sourceId, styleId)
        if (!newAttempt && current != null) {
            // An unconfirmed receipt is committed again as stored, and a confirmed one is returned
            // without writing.
            if (current.jobId == null) write(current)
            return current
        }
        // A fresh key replaces a stored one only after that receipt holds a job id.
        if (newAttempt && current?.jobId == null) throw IllegalStateException(context.getString(R.string.ai_primero_recupera_el_resultado_del_intento_pendiente_no))
        val key = storageKey(actorId, eventId, sourceId, styleId)
        val next = AiAttempt(key, UUID.randomUUID().toString(), null)
        write(next)
        return next
    }

    @Synchronized
    fun confirm(attempt: AiAttempt, jobId: String): AiAttempt {
        // Malformed text throws from UUID.fromString itself, so only a parseable but non-canonical
        // id reaches this error.
        if (UUID.fromString(jobId).toString() != jobId) throw IllegalStateException(context.getString(R.string.ai_el_servidor_no_devolvio_un_recibo_valido_reintenta))
        // The stored receipt must still carry this attempt's idempotency key.
        val current = prefs.getString(attempt.storageKey, null)?.let(::JSONObject)
        // A missing receipt also fails here, since null never equals the key.
        if (current?.optString("idempotencyKey") != attempt.idempotencyKey) throw IllegalStateException(context.getString(R.string.ai_el_intento_cambio_revisa_el_historial))
        val confirmed = attempt.copy(jobId = jobId)
        write(confirmed)
        return confirmed
    }

    private fun write(attempt: AiAttempt) {
        val value = JSONObject().put("version", 1).put("idempotencyKey", attempt.idempotencyKey).apply { attempt.jobId?.let { put("jobId", it) } }
        // commit writes synchronously and reports failure, which becomes an exception instead of
        // being lost.
        if (!prefs.edit().putString(attempt.storageKey, value.toString()).commit()) throw IllegalStateException(context.getString(R.string.ai_no_se_pudo_guardar_el_recibo_de_ia))
    }
}
