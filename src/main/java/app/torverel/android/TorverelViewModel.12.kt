package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(application, this)
    private val _state = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = _state.asStateFlow()

    fun loadInvitations() {
        loadGuestManagement()
    }

    private suspend fun loadGuestManagementInternal(eventId: String) {
        val guests = collection("/events/$eventId/guests")
        val invitations = collection("/events/$eventId/invitations")
        // Both lists are fetched before this check, so if the user switched events meanwhile the
        // stale results are dropped rather than written over the new selection.
        if (_state.value.selected?.id == eventId) {
            _state.update {
                it.copy(
                    organizerGuests = guests(guests),
                    invitations = invitations(invitations),
                    invitationsLoaded = true
                )
            }
        }
    }

    fun updateGuest(id: String, name: String, max: Int, table: String, attending: String, plusOnes: Int, dietary: String, message: String, customFields: Map<String, String>, contactPhone: String = "", initials: String = "", operationId: String? = null) = act {
        val eventId = requireNotNull(_state.value.selected).id
        // Custom RSVP answers are checked against the event's rsvp-fields only when answering YES.
        if (attending == "YES") {
            validateRsvpAnswers(
                getApplication(),
                _state.value.publicSections["rsvp-fields"].orEmpty(),
                customFields
            )
        }
        // The invitation fields are patched first, then the RSVP is written or removed.
        io {
            client.patch(
                "/events/$eventId/invitations/$id",
                JSONObject()
                    .put("guestName", name)
                    .put("maxPlusOnes", max)
                    .put("tableNumber", table)
                    .put("contactPhone", contactPhone)
                    .put("initials", initials)
            )
        }
        if (attending.isNotBlank()) {
            io {
                client.patch(
                    "/events/$eventId/invitations/$id/rsvp",
                    JSONObject()
                        .put("attending", attending)
                        .put("plusOnes", plusOnes)
                        .put("dietaryRestrictions", dietary)
                        .put("message", message)
                        .put("customFields", JSONObject(customFields))
                )
            }
        }
        // A blank answer clears the stored RSVP instead of sending an empty one.
        if (attending.isBlank()) io { client.delete("/events/$eventId/invitations/$id/rsvp") }
        // Confirmed only after every server call above has returned, and before the reload.
        editorConfirmed(operationId, EditorOperationKind.GUEST_UPDATE, eventId, id)
        loadGuestManagementInternal(eventId)
        _state.update { it.copy(success = getApplication<Application>().getString(R.string.event_invitado_actualizado)) }
    }

    fun assignTable(id: String, table: String, operationId: String) = act {
        val event = requireNotNull(_state.value.selected)
        // The table is trimmed, so whitespace-only input is sent as an empty string.
        io { client.patch("/events/${event.id}/invitations/$id", JSONObject().put("tableNumber", table.trim())) }
        editorConfirmed(operationId, EditorOperationKind.TABLE_ASSIGN, event.id, id)
        loadInvitationsInternal(event.id)
    }

    fun refreshEventInformation() = localRead("info") {
        val selected = requireNotNull(_state.value.selected)
        // The role is carried over from the current selection into the refreshed event.
        val current = event(io { client.get("/events/${selected.id}") }.getJSONObject("event"), selected.role)
        _state.update { it.copy(selected = current) }
        val sections = eventSections(selected.id)
        _state.update { it.copy(publicSectionsByEvent = sections) }
        // Guests only load the tables when the event has its guest list enabled.
        if (selected.role == "guest" && current.extra.optBoolean("guestListEnabled")) {
            localRead("tables") { refreshTables(selected) }
        }
    }

}
