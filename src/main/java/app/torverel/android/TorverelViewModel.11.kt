package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(application, BuildConfig.API_BASE_URL.toHttpUrl())
    private val mutable = MutableStateFlow(
        TorverelState(
            apiBaseUrl = BuildConfig.API_BASE_URL,
            permissionNotice = getApplication<Application>().getString(R.string.permission_notice),
            issuedInvitationTokens = emptyMap(),
            activeInvitationToken = client.loadInvitationSessionBinding()?.token.orEmpty(),
            editorNotice = client.loadEditorOperationNotice(),
            eventDate = defaultEventDate(),
        ),
    )

    val state: StateFlow<TorverelState> = mutable

    fun claim(code: String) {
        act {
            val token = requireResolvedInvitationToken(code)
            io { client.post("/invitations/claim", JSONObject().put("token", token)) }
            // The pending invite has been claimed, so the locally stored one is dropped.
            client.clearPendingInvite()
            mutable.update {
                it.copy(
                    notice = getApplication<Application>().getString(R.string.event_invitacion_anadida),
                )
            }
            refreshEventsInternal()
        }
    }

    fun createInvitation(
        name: String,
        maxPlusOnes: Int,
        table: String = "",
        contactPhone: String = "",
        initials: String = "",
        operationId: String? = null,
    ) {
        act {
            // This throws when no event is selected.
            val eventId = requireNotNull(mutable.value.selected).id
            val body = io {
                val json = JSONObject()
                    .put("guestName", name)
                    .put("maxPlusOnes", maxPlusOnes)
                    .put("contactPhone", contactPhone)
                    .put("initials", initials)
                // "tableNumber" is sent trimmed and only when non-blank. Otherwise the key is left
                // out of the body.
                if (table.isNotBlank()) json.put("tableNumber", table.trim())
                client.post("/events/$eventId/invitations", json)
            }
            val bindingAccepted = body.getString("token")
            // The new token is stored under its invitation id and also becomes the active token,
            // with the role "guest".
            mutable.update {
                it.copy(
                    issuedInvitationTokens = it.issuedInvitationTokens +
                        (body.getJSONObject("invitation").getString("id") to body.getString("token")),
                    editorLastCreatedInvitationId = body.getJSONObject("invitation").getString("id"),
                    activeInvitationRole = "guest",
                    activeInvitationToken = bindingAccepted,
                    notice = getApplication<Application>()
                        .getString(R.string.event_invitacion_creada_comparte_el_enlace_antes_de_salir),
                )
            }
            editorConfirmed(operationId, EditorOperationKind.GUEST_CREATE, eventId, null, body, name)
            loadGuestManagementInternal(eventId)
        }
    }

    fun loadGuests() =
        act {
            val eventId = requireNotNull(mutable.value.selected).id
            val body = io { client.get("/events/$eventId/guests") }
            mutable.update { it.copy(guests = body.optJSONArray("items").guests()) }
        }

    // Follows "nextCursor" across pages, rejecting repeated cursors and stopping after 100 pages.
    private suspend fun collection(path: String): JSONArray {
        val merged = JSONArray()
        var cursor: String? = null
        val seen = HashSet<String>()
        // At most 100 pages are fetched. If every page still carries a "nextCursor", the loop ends
        // and the too-large error below is thrown instead of returning a partial list.
        repeat(100) {
            val page =
                io {
                    // The cursor is joined with '&' when the path already has a query, e.g.
                    // "/x?a=1" becomes "/x?a=1&cursor=abc". The first request sends no cursor at
                    // all.
                    val query =
                        cursor.orEmpty().takeIf { value -> value.isNotBlank() }?.let { value ->
                            "${if (path.contains('?')) '&' else '?'}cursor=${Uri.encode(value)}"
                        }.orEmpty()
                    client.get("$path$query")
                }
            // A page without "items" adds nothing but is not an error.
            repeat(page.optJSONArray("items")?.length() ?: 0) { index -> merged.put(page.optJSONArray("items")!!.get(index)) }
            val next = page.optString("nextCursor")
            // optString gives "" when "nextCursor" is absent, so a missing cursor ends paging just
            // like a blank one.
            if (next.isNullOrBlank()) return merged
            // A cursor seen before would request the same pages forever, so it fails with an
            // IllegalArgumentException rather than looping.
            require(seen.add(next)) {
                getApplication<Application>().getString(R.string.event_cursor_repetido_resumen_parcial)
            }
            cursor = next
        }
        throw IllegalArgumentException(
            getApplication<Application>().getString(R.string.event_la_lista_es_demasiado_grande_exporta_los_datos),
        )
    }

    fun loadGuestManagement() =
        localRead("guests") {
            val eventId = requireNotNull(mutable.value.selected).id
            loadGuestManagementInternal(eventId)
        }

}
