package app.torverel.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient()
    private val preferences = application.getSharedPreferences("torverel", Context.MODE_PRIVATE)
    internal val mutable = MutableStateFlow(
        TorverelState(
            apiBaseUrl = client.baseUrl,
            sessionToken = preferences.getString("sessionToken", null),
            language = app.torverel.android.TorverelApi.defaultLanguage(),
            inningsPresetPreferences = loadInningsPresetPreferences()
        )
    )
    val state: StateFlow<TorverelState> = mutable.asStateFlow()

    fun revokeInvitation(id: String) = act {
        val event = requireNotNull(mutable.value.selected)
        io {
            client.delete("/events/${event.id}/invitations/$id")
        }
        // The issued id and token are cleared only when they belong to the revoked invitation.
        mutable.update {
            it.copy(
                issuedInvitationTokens = it.issuedInvitationTokens - id,
                invitationMessages = it.invitationMessages - id,
                issuedInvitationId = if (it.issuedInvitationId == id) null else it.issuedInvitationId,
                issuedToken = if (it.issuedInvitationId == id) null else it.issuedToken
            )
        }
        loadInvitationsInternal(event.id)
    }
    private suspend fun loadInvitationsInternal(eventId: String) {
        loadGuestManagementInternal(eventId)
    }
    fun registerCompanion(
        invitationId: String,
        name: String,
        contactPhone: String = "",
        initials: String = "",
        operationId: String? = null
    ) = act {
        val event = requireNotNull(mutable.value.selected)
        val response = io {
            client.post(
                "/events/${event.id}/invitations/$invitationId/companions",
                JSONObject().put("guestName", name).also {
                    // Contact phone and initials are sent only when the selected event's role is
                    // event_manager.
                    if (event.role == "event_manager") {
                        it.put("contactPhone", contactPhone)
                        it.put("initials", initials)
                    }
                }
            )
        }
        mutable.update {
            it.copy(
                issuedInvitationTokens = it.issuedInvitationTokens +
                    (response.getJSONObject("invitation").getString("id") to response.getString("token")),
                issuedInvitationId = response.getJSONObject("invitation").getString("id"),
                issuedRole = "guest",
                issuedToken = response.getString("token")
            )
        }
        editorConfirmed(
            operationId,
            EditorOperationKind.COMPANION_CREATE,
            event.id,
            invitationId,
            response,
            name
        )
        // Managers reload the guest list; other roles reload their claimed RSVP.
        if (event.role == "event_manager") {
            loadInvitationsInternal(event.id)
        } else {
            loadClaimedRsvpInternal(event.id)
        }
    }
    fun prepareGuestCsv(csv: String) = try {
        mutable.update {
            it.copy(
                error = null,
                guestCsvPreview = previewGuestCsv(getApplication<Application>(), csv),
                guestCsvImportAttempted = false,
                guestCsvImportErrors = emptyList()
            )
        }
    } catch (error: Exception) {
        // On a parse failure the earlier preview is left as it was.
        reportError(error.message ?: getApplication<Application>().getString(R.string.event_csv_invalido))
    }

    fun discardGuestCsv() {
        mutable.update { it.copy(guestCsvPreview = null, guestCsvImportAttempted = false) }
    }

    fun reviseGuestCsv(index: Int, values: List<String>?): Boolean {
        // Quotes a CSV cell, doubling any embedded quotes.
        fun escape(value: String) = "\"${value.replace("\"", "\"\"")}\""

        // Once an import has been attempted the batch is frozen: edits are refused so a retry
        // resends exactly the same rows.
        if (mutable.value.guestCsvImportAttempted) {
            reportError(getApplication<Application>().getString(R.string.event_el_lote_ya_se_envio_reintenta_el_mismo))
            return false
        }
        val current = mutable.value.guestCsvPreview ?: return false
        // Out-of-range indexes leave the preview untouched and report failure.
        if (index !in current.rows.indices) return false
        val rows = current.rows.toMutableList()
        // A null value list deletes the row; otherwise it replaces the row in place.
        if (values == null) rows.removeAt(index) else rows[index] = values
        // Deleting the last data row drops the whole preview rather than keeping a header-only
        // batch.
        if (rows.isEmpty()) {
            discardGuestCsv()
            return true
        }
        return try {
            // Rebuilds the CSV from the header plus the edited rows, every cell quoted and rows
            // joined by CRLF, then re-runs the preview so the revised batch is validated again.
            val revised = previewGuestCsv(getApplication<Application>(), (listOf(current.columns) + rows)
                .joinToString("\r\n") { row -> row.joinToString(",", transform = ::escape) })
            mutable.update { it.copy(error = null, guestCsvPreview = revised) }
            true
        } catch (error: Exception) {
            reportError(error.message ?: getApplication<Application>().getString(R.string.event_revisa_la_fila))
            false
        }
    }

    fun confirmGuestCsv() {
        // Does nothing when there is no preview.
        mutable.value.guestCsvPreview?.let { importGuests(it.csv) }
    }
}
