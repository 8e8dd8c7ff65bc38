package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Builds the invitation messages for a list of invitation ids, reissuing invitation tokens where
// needed, and records progress and errors in the view state. Members declared elsewhere in the class:
//   private fun act(block: suspend () -> Unit)
//   internal suspend fun <T> io(block: () -> T): T
class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient()
    internal val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable
    fun generateInvitationMessages(ids: List<String>, renewUnconfirmed: Boolean) = act {
        val snapshot = mutable.value
        val selected = requireNotNull(snapshot.selected)
        val targets = snapshot.invitations
            .filter { !it.revoked && it.id in ids && (it.id !in snapshot.invitationMessages) && (renewUnconfirmed || it.id !in snapshot.messageErrors) }
        require(targets.isNotEmpty()) { getApplication<Application>().getString(R.string.event_no_quedan_mensajes_sin_preparar_revisa_los_enlaces) }
        val template = selected.extra.optString("messageTemplate").ifBlank { defaultInvitationTemplate(getApplication()) }
        val next = snapshot.invitationMessages.toMutableMap()
        val errors = snapshot.messageErrors.toMutableMap()
        var attempted = 0
        targets.chunked(100).forEach { chunk ->
        chunk.forEach { invitation ->
            try {
                // Marked before any request so an interrupted run is not retried automatically
                errors[invitation.id] = getApplication<Application>().getString(R.string.event_solicitud_iniciada_sin_recibo_confirmado_no_reintentar_automaticamente)
                mutable.update { it.copy(messageErrors = errors.toMap()) }
                // Reads current state rather than the snapshot, so a token issued earlier, even in
                // this run, is reused instead of reissued.
                val renewedToken = mutable.value.issuedInvitationTokens[invitation.id]
                    ?: run {
                        // Without renewUnconfirmed a missing token becomes this invitation's error
                        // and no reissue request is sent.
                        require(renewUnconfirmed) { getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion) }
                        // The new token is stored at once, so a later failure while building the
                        // message does not trigger another reissue.
                        io { client.post("/events/${selected.id}/invitations/${invitation.id}/reissue", JSONObject()) }.getString("token")
                            .also { token -> mutable.update { it.copy(issuedInvitationTokens = it.issuedInvitationTokens + (invitation.id to token)) } }
                    }
                val link = invitationLink(renewedToken)
                val values = mutableMapOf(
                    "nombre" to invitation.name, "name" to invitation.name,
                    "evento" to selected.title, "event" to selected.title,
                    "fecha" to eventDateLabel(selected.date), "date" to eventDateLabel(selected.date),
                    "enlace" to link, "link" to link,
                    "hora" to selected.startTime, "time" to selected.startTime, "hour" to selected.startTime,
                    "lugar" to selected.location, "location" to selected.location, "venue" to selected.location,
                )
                // Sorted by title so numbered keys are stable: venues "B" and "A" give lugar_1 = A
                // and lugar_2 = B. Blank titles drop out of "locations" but still take a number.
                val venues = snapshot.publicSections["venues"].orEmpty().sortedBy { it.title }
                values["locations"] = venues.map { it.title }.filter { it.isNotBlank() }.joinToString(", ")
                values["venues"] = values["locations"].orEmpty()
                venues.forEachIndexed { i, venue ->
                    listOf("lugar_", "location_", "venue_").forEach { prefix -> values[prefix + (i + 1)] = venue.title }
                    listOf("horario_lugar_", "location_time_", "venue_time_").forEach { prefix -> values[prefix + (i + 1)] = venue.startTime }
                }
                // Replaces {placeholder} with its value; unknown placeholders are left as written
                var message = "\\{([^}]+)\\}".toRegex().replace(template) { values[it.groupValues[1].trim().lowercase()] ?: it.value }
                // Guarantees every message carries the link even when the template has no {link}
                // placeholder.
                if (!message.contains(link)) message += "\n\n$link"
                next[invitation.id] = message
                // Success clears the "started" marker set before the request.
                errors.remove(invitation.id)
            } catch (exception: CancellationException) {
                // Rethrown so cancelling stops the whole run instead of being recorded as one
                // invitation's error.
                throw exception
            } catch (exception: Exception) {
                // Replaces the "started" marker with the failure reason.
                errors[invitation.id] = getApplication<Application>().getString(R.string.event_value_1_s_la_renovacion_puede_haberse_aceptado_no, exception.message ?: getApplication<Application>().getString(R.string.event_sin_confirmacion))
            }
            attempted++
            if (mutable.value.selected?.id == selected.id) {
                mutable.update { it.copy(
                    invitationMessages = next.toMap(), messageErrors = errors.toMap(),
                    messageStatus = getApplication<Application>().getString(R.string.event_value_1_s_2_s_revisadas_3_s_mensajes, attempted.toString(), targets.size.toString(), next.size.toString(), errors.size.toString())) }
            }
        }
        }
        mutable.update { it.copy(statusMessage = getApplication<Application>().getString(R.string.event_value_1_s_mensajes_conservados_2_s_pendientes_de, next.size.toString(), errors.size.toString())) }
    }
}
