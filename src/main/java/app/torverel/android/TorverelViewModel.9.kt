package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(SessionStore(application)) { io(it) }
    private val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable
    private var invitationRequest = 0L

    fun updateEvent(
        title: String,
        date: String,
        timezone: String,
        location: String,
        description: String,
        theme: String,
        aiMode: String,
        guestAiMax: Int,
        modules: List<String>,
        coverMediaId: String,
        startTime: String,
        extra: JSONObject,
    ) = act {
        // Validation runs first, so invalid input never sends a request.
        validateEventBasics(getApplication(), title, date, timezone, startTime)
        val current = requireNotNull(mutable.value.selected)
        val response = io {
            client.patch(
                "/events/${current.id}",
                JSONObject()
                    .put("title", title)
                    .put("date", date)
                    .put("timezone", timezone)
                    .put("location", location)
                    .put("description", description)
                    .put("theme", theme)
                    .put("aiCreditsMode", aiMode)
                    .put("guestAiMaxPerGuest", guestAiMax)
                    .put("modules", JSONArray(modules))
                    .put("coverMediaId", coverMediaId)
                    .put("startTime", startTime)
                    .apply {
                        // Extra keys are written after the fixed fields, so an extra key with the
                        // same name overrides that field in the request.
                        extra.keys().forEach { put(it, extra.get(it)) }
                    },
            ) as JSONObject
        }
        // The role is carried over from the selected event, not read from the response.
        val updated = event(response.getJSONObject("event"), current.role)
        // The list entry and the selection are replaced together; if the id is not in the list,
        // the list stays unchanged.
        mutable.update {
            it.copy(
                events = it.events.map { item -> if (item.id == updated.id) updated else item },
                selected = updated,
                message = getApplication<Application>().getString(R.string.event_evento_actualizado),
            )
        }
    }

    fun changePublication(status: String) = act {
        val current = requireNotNull(mutable.value.selected)
        // Only draft and live can switch into each other; any other current status is rejected
        // with the approval message.
        require(
            current.status in listOf("draft", "live") &&
                status in listOf("draft", "live"),
        ) {
            getApplication<Application>().getString(R.string.event_el_evento_debe_estar_aprobado_antes_de_publicarlo)
        }
        val response = io {
            client.patch("/events/${current.id}", JSONObject().put("status", status)) as JSONObject
        }
        val updated = event(response.getJSONObject("event"), current.role)
        mutable.update {
            it.copy(
                events = it.events.map { item -> if (item.id == updated.id) updated else item },
                selected = updated,
                message = getApplication<Application>().getString(
                    if (status == "live") R.string.event_evento_publicado_los_invitados_ya_pueden_acceder
                    else R.string.event_evento_pasado_a_borrador_el_acceso_de_invitados,
                ),
            )
        }
    }

    fun invalidateResolvedInvitation() {
        // Any request number taken before this call no longer equals the counter.
        invitationRequest += 1
        mutable.update {
            it.copy(
                invite = null,
                resolvedInvitationToken = null,
            )
        }
    }

    fun resolvedInvitationMatches(code: String): Boolean {
        val stored = mutable.value.resolvedInvitationToken ?: return false
        // A stored token without a resolved invite does not count as a match.
        if (mutable.value.invite == null) return false
        // Input that cannot be parsed into a token counts as no match instead of throwing.
        return runCatching { accessTokenFromInput(getApplication(), code) }
            .getOrNull() == stored
    }

    private fun requireResolvedInvitationToken(code: String): String {
        require(resolvedInvitationMatches(code)) {
            getApplication<Application>().getString(R.string.view_invitation)
        }
        return requireNotNull(mutable.value.resolvedInvitationToken)
    }
}
