package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient(application)
    internal val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable
    private suspend fun eventSections(eventId: String):
        Map<String, List<TorverelModule>> {
        val eventSnapshot = mutable.value.selected ?: throw IllegalArgumentException("Required value was null.")
        // This order is kept in the returned map because it is a LinkedHashMap.
        val kinds = listOf("venues", "details", "menus", "rsvp-fields")
            .filter { entity ->
                // Event managers get every section; everyone else only the sections enabled by the event's modules
                eventSnapshot.role == "event_manager" || when (entity) {
                    "venues" -> if (eventSnapshot.modules.isNotEmpty() || eventSnapshot.extra.optBoolean("modulesConfigured")) {
                        // With modules configured, venues appear if any of these three modules is
                        // enabled; with none configured, every section is shown.
                        eventSnapshot.modules.any {
                            it in listOf("venues", "ceremony", "reception")
                        }
                    } else true
                    "rsvp-fields" -> eventSnapshot.modules.isEmpty() && !eventSnapshot.extra.optBoolean("modulesConfigured") || eventSnapshot.modules.contains("rsvp")
                    else -> eventSnapshot.modules.isEmpty() && !eventSnapshot.extra.optBoolean("modulesConfigured") || eventSnapshot.modules.contains(entity)
                }
            }
        val sections = LinkedHashMap<String, List<TorverelModule>>()
        for (entity in kinds) {
            try {
                sections[entity] = collection("/events/$eventId/$entity")
                    .let { response -> modules(response, entity) }
                // A successful reload clears only this section's earlier error.
                mutable.update { current ->
                    current.copy(
                        sectionErrors = current.sectionErrors - entity
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown before the generic catch so coroutine cancellation still propagates
                // instead of being recorded as a section error.
                throw error
            } catch (error: Exception) {
                val message = readError(error)
                // A failed section falls back to its public copy, so one failing request leaves
                // the other sections loaded; the error is kept per section and also shown
                // globally.
                sections[entity] = mutable.value.publicSections[entity].orEmpty()
                mutable.update { current ->
                    current.copy(
                        sectionErrors = current.sectionErrors + (entity to message),
                        error = message
                    )
                }
            }
        }
        return sections
    }

    internal suspend fun loadGuestTablesInternal(eventId: String) {
        collection("/events/$eventId/tables").let { rows ->
            val tables = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                // The display name falls back to name when missing.
                TorverelTableGuest(
                    row.optString("displayName", row.optString("name")),
                    row.optString("tableNumber"),
                    row.optString("attending"),
                    row.optString("initials")
                )
            }
            // The result is dropped if another event was selected while the request was in flight.
            if (mutable.value.selected?.id == eventId) {
                mutable.update { current -> current.copy(tables = tables) }
            }
        }
    }

    fun shareInvitation(id: String): Boolean {
        val invitationTokenWasIssued = mutable.value.issuedInvitationTokens[id]
        // A link can only be shared once a token was issued for this invitation in the current
        // state.
        if (invitationTokenWasIssued == null) return false
        mutable.update { current ->
            current.copy(
                tickets = id,
                linkRole = "guest",
                linkToken = invitationTokenWasIssued
            )
        }
        return true
    }

    fun reissueInvitation(id: String, confirmed: Boolean = false) {
        // Reissuing makes the previous link stop working, so it only runs once confirmed.
        if (!confirmed) return
        act {
            val eventId = mutable.value.selected?.id ?: throw IllegalArgumentException("Required value was null.")
            val response = io {
                client.post("/events/$eventId/invitations/$id/reissue", JSONObject())
            }
            mutable.update { current ->
                current.copy(
                    issuedInvitationTokens = current.issuedInvitationTokens + (id to response.getString("token")),
                    invitationMessages = current.invitationMessages - id,
                    tickets = id,
                    linkRole = "guest",
                    linkToken = response.getString("token"),
                    message = getApplication<Application>()
                        .getString(R.string.event_enlace_renovado_el_enlace_anterior_ya_no_funciona)
                )
            }
            loadGuestManagementInternal(eventId)
        }
    }
}
