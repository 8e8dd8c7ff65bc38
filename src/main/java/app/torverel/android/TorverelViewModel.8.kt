package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(
        TorverelState(busy = true, network = true, lastMutationId = 0, renderJobCompletionSignal = 0)
    )
    internal val client = TorverelClient(application)
    private val actions = mutableSetOf<Job>()
    val state: StateFlow<TorverelState> = mutable

    fun createEvent(title: String, date: String, timezone: String, location: String, description: String, startTime: String = "", type: String = "other", theme: String = "sage", planId: String = "", modules: List<String>? = null) = act {
        // Only plans offered to the user can be requested.
        require(mutable.value.plans.any { it.id == planId }) { getApplication<Application>().getString(R.string.ex_choose_available_plan) }
        validateEventBasics(getApplication(), title, date, timezone, startTime)
        // planId is sent only when non-blank; modules is omitted when null, while an empty list is
        // sent as an empty array.
        io { client.post("/events", JSONObject().put("title", title).put("date", date).put("timezone", timezone).put("location", location).put("description", description).put("startTime", startTime).put("type", type).put("theme", theme).also { payload -> if (planId.isNotBlank()) payload.put("planId", planId) }.also { payload -> if (modules != null) payload.put("modules", JSONArray(modules)) }) }
        // Reached only if the post returns without throwing.
        mutable.update { it.copy(notice = getApplication<Application>().getString(R.string.event_solicitud_enviada_para_aprobacion)) }
        refreshEventsInternal()
    }

    /**
     * Unknown sections fall through to navigation; "tables" and "rsvp" do nothing without a
     * selected event.
     */
    fun retryEventSection(section: String) { when (section) { "info" -> refreshEventInformation(); "tables" -> mutable.value.selected?.id?.let { id -> localRead("tables") { loadGuestTablesInternal(id) } }; "rsvp" -> mutable.value.selected?.id?.let { id -> localRead("rsvp") { loadClaimedRsvpInternal(id) } }; "media" -> refreshMedia(); "wall-viewer" -> refreshMedia(); else -> navigateEventSection(section) } }

    fun acknowledgeIncomingInvitation() = dismissIncomingInvitation()
    fun dismissIncomingInvitation() { mutable.update { it.copy(pendingInvitation = false) } }
    fun openPendingInvitation(): Boolean = acceptIncomingInvitation()
    /**
     * Refused while busy, leaving pendingInvitation set so the caller can retry; otherwise the
     * open event is closed before the flag is cleared.
     */
    fun acceptIncomingInvitation(): Boolean {
        if (mutable.value.busy) return false
        closeEvent()
        mutable.update { state -> state.copy(pendingInvitation = false) }
        return true
    }

    /**
     * Does nothing while busy. Reads and actions are cancelled before the state is cleared, so
     * work for the closed event stops first; a copy of actions is iterated so the set may change
     * meanwhile.
     */
    fun closeEvent() {
        if (mutable.value.busy) return
        cancelEventReads()
        actions.toList().forEach { it.cancel() }
        mutable.update { state -> state.copy(panelErrors = emptyMap(), selected = null, rsvpPage = null, wall = null, wallPage = null, syncRequired = false, loadedSections = emptySet(), sectionRequests = emptyMap(), selectedMedia = null, tablesLoading = false, rsvpLoading = false, mediaLoading = false) }
    }

    fun loadRequestPlans() = act { val plans = collection("/plans"); mutable.update { it.copy(plans = plans(plans, getApplication())) } }
}
