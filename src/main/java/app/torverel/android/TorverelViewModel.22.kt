package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(application)
    private val mutable = MutableStateFlow(TorverelState())
    private val state: StateFlow<TorverelState> = mutable

    private suspend fun loadClaimedRsvpInternal(eventId: String) {
        val response =
            io { client.get("/events/$eventId/rsvp") } as JSONObject
        mutable.update { state ->
            state.copy(
                claimedRsvp = response.optJSONObject("rsvp"),
                claimedInvitation = response.optJSONObject("invitation")
            )
        }
    }

    fun putClaimedRsvp(
        attending: String,
        plusOnes: Int,
        dietary: String,
        message: String,
        customFields: Map<String, String>,
        operationId: String? = null
    ) = act {
        val event = requireNotNull(mutable.value.selected)

        val invitation =
            requireNotNull(mutable.value.claimedInvitation)
        require(attending in listOf("YES", "NO", "MAYBE"))
        // optInt yields 0 when "maxPlusOnes" is absent, so an invitation without it allows no
        // plus-ones.
        require(
            plusOnes in 0..invitation.optInt("maxPlusOnes")
        ) { getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion) }

        // Custom answers are checked only for "YES"; "NO" and "MAYBE" are sent without that check.
        if (attending == "YES") {
            validateRsvpAnswers(
                getApplication(),
                mutable.value.publicSections["rsvp-fields"].orEmpty(),
                customFields
            )
        }

        val response = io {
            client.put(
                "/events/${event.id}/rsvp", JSONObject()
                    .put("attending", attending).put("plusOnes", plusOnes)
                    .put(
                        "dietaryRestrictions", dietary
                    ).put("message", message).put(
                        "customFields",
                        JSONObject(customFields)
                    )
            )
        } as JSONObject
        editorConfirmed(
            operationId,
            EditorOperationKind.RSVP_SAVE,
            event.id,
            invitation.getString("id")
        )

        mutable.update {
            it.copy(
                claimedRsvp = response.optJSONObject("rsvp"),
                message = getApplication<Application>().getString(R.string.event_respuesta_guardada)
            )
        }
    }

    fun exportAccount() = act {
        val session = client.sessionId
        io { client.post("/account/export", JSONObject()) }
        // Skip reloading when the session changed while the export request ran.
        if (client.sessionId != session) return@act
        // A fresh export starts at the first page with an empty back stack.
        loadAccountExportInternal(cursor = null, previous = emptyList())
    }

    fun refreshAccountExport() = act {
        val state = mutable.value
        loadAccountExportInternal(state.accountMediaCursor, state.accountPreviousMediaCursors)
    }

    fun nextAccountExportPage() = act {
        val state = mutable.value
        // The current cursor is pushed onto the back stack before moving on. Only the 20 most
        // recent are kept, so stepping back more than 20 pages ends at the oldest one kept.
        val next = state.accountNextMediaCursor ?: return@act
        loadAccountExportInternal(
            next,
            (state.accountPreviousMediaCursors + state.accountMediaCursor).takeLast(20)
        )
    }

    fun previousAccountExportPage() = act {
        val state = mutable.value
        // An empty back stack means this is the first page reached, so there is nothing to return
        // to.
        if (state.accountPreviousMediaCursors.isEmpty()) return@act
        loadAccountExportInternal(
            state.accountPreviousMediaCursors.last(),
            state.accountPreviousMediaCursors.dropLast(1)
        )
    }

}
