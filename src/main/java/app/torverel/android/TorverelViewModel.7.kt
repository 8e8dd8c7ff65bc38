package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var savedState: SavedStateHandle
    private var invitationRequest = 0L
    private var pendingInvitationAttempt: Pair<String, Long>? = null
    private var challenge: JSONObject? = null
    private val actions = mutableSetOf<Job>()
    internal lateinit var client: TorverelClient
        private set
    private lateinit var work: WorkManager
    internal lateinit var mutable: MutableStateFlow<TorverelState>
        private set
    lateinit var state: StateFlow<TorverelState>
        private set
    internal var authenticationEpoch = 0L
    internal val pendingMedia = mutableMapOf<String, PendingMedia>()

    fun receiveInviteLink(uri: Uri) {
        // Anything other than an https link to one of the two hosts, under a path starting with
        // "/invite", is ignored silently.
        if (uri.scheme != "https" || uri.host !in listOf("invite.example", "dev.invite.example") || uri.path.orEmpty().startsWith("/invite").not()) return
        // The invitation parameters travel in the fragment, parsed here as a query string.
        val fragment = uri.fragment ?: return
        // The fixed base only gives Uri a query to parse, and its host is never checked.
        val parameters = Uri.parse("https://invite.example/?$fragment")
        val token = parameters.getQueryParameter("token") ?: return
        // Tokens shorter than 16 or longer than 256 characters are dropped before any state
        // changes.
        if (token.length !in 16..256) return
        dismissSharedEvent()
        invitationRequest += 1
        savedState["incomingInvitationRevision"] = mutable.value.incomingInvitationRevision + 1
        if (parameters.getQueryParameter("role") == "event_manager") {
            // Only one kind of pending invitation is kept, so saving one clears the other.
            client.clearPendingInvite()
            client.savePendingManagerInvite(token)
            // Retries until the compare-and-set wins, so a concurrent state change is never
            // overwritten. Only the manager token is set, and any preview or error from an earlier
            // link is dropped.
            do { val value = mutable.value; if (mutable.compareAndSet(value, value.copy(incomingInvitation = true, incomingInvitationRevision = value.incomingInvitationRevision + 1, incomingInvitationPreview = null, incomingInvitationError = null, incomingInvitationToken = null, incomingManagerInviteToken = token))) break } while (true)
        } else {
            client.clearPendingManagerInvite()
            client.savePendingInvite(token)
            // Mirror of the manager branch: only the guest token is set, and the manager token is
            // cleared.
            do { val value = mutable.value; if (mutable.compareAndSet(value, value.copy(incomingInvitation = true, incomingInvitationRevision = value.incomingInvitationRevision + 1, incomingInvitationPreview = null, incomingInvitationError = null, incomingInvitationToken = token, incomingManagerInviteToken = null))) break } while (true)
        }
    }

    fun logout() {
        dismissSharedEvent()
        authenticationEpoch += 1
        pendingInvitationAttempt = null
        savedState["incomingInvitationRevision"] = 0L
        cancelEventReads()
        // Cancels from a copy, so jobs leaving the set during cancellation cannot disturb the
        // loop.
        actions.toList().forEach(Job::cancel)
        challenge = null
        pendingMedia.clear()
        client.logout()
        mutable.value = TorverelState()
        viewModelScope.launch {
            // first() takes one snapshot of tagged uploads. Only unfinished ones are cancelled,
            // before their files are deleted.
            work.getWorkInfosByTagFlow("torverel_upload").first().filterNot { it.state.isFinished }.forEach { work.cancelWorkById(it.id) }
            // listFiles() returns null when the directory is missing, and then nothing is deleted.
            File(getApplication<Application>().filesDir, "uploads").listFiles()?.forEach { it.delete() }
        }
    }

    fun clearError() { do { val value = mutable.value; val copy = value.copy(error = null, optionalReadNotice = null); if (mutable.compareAndSet(value, copy)) break } while (true) }
    fun refreshEvents() = act { refreshEventsInternal() }
    private suspend fun refreshEventsInternal() { val result = collection("/events"); do { val value = mutable.value; if (mutable.compareAndSet(value, value.copy(events = events(result)))) break } while (true) }

    fun openEvent(event: TorverelEvent, openWall: Boolean = false) {
        // Opening another event is ignored while an action is busy.
        if (mutable.value.busy) return
        // Reads for the previous event are cancelled before the selection changes.
        cancelEventReads()
        do {
            val value = mutable.value
            val section = when {
                event.role == "event_manager" -> "overview"
                else -> "info"
            }
            // Every per-event field is reset, so nothing from the previous event can show.
            if (mutable.compareAndSet(value, value.copy(
                selected = event,
                section = section,
                guestTableSelection = emptySet(),
                guestTableAssignments = emptyMap(),
                guestsLoaded = false,
                guestsError = null,
                membersLoaded = false,
                membersError = null,
                mediaLoaded = false,
                guests = emptyList(),
                guestTableMutationTargets = emptyMap(),
                messagesLoaded = false,
                messagesCursor = null,
                messageDraft = null,
                messagesSending = false,
                directMessages = false,
                directMessageTitle = "",
                directMessageBody = "",
                directMessageSelection = emptySet(),
                directMessageRecipients = emptyMap(),
                checkIn = null,
                mediaSelectionMode = false,
                media = emptyList(),
                nextMediaPage = null,
                status = "all",
                query = "",
                venueId = "",
                mainUpload = null,
                selectedMedia = null,
                commerceProducts = emptyList(),
                commerceOrders = emptyList(),
                commercePaymentSessions = emptyList(),
                commercePaymentEvidence = emptyList(),
                commerceAssets = emptyMap(),
                stripeConnectEvidence = emptyMap(),
                venues = emptyList(),
                photographers = emptyList(),
                vendors = emptyList(),
                scheduleAssets = emptyMap(),
                pricingPolicy = null,
                tableRemainingSeats = emptyMap(),
                tableRequestBudget = null,
                tableOccupancySummary = null,
                claimedRsvp = null,
                sectionMessage = null,
                constrainedTablePlan = null,
                tableRequestInvitation = null,
                guestTableMembership = null,
                guestTablesLoaded = false,
                guestTables = emptyList(),
            ))) break
        } while (true)
        refreshEventInformation()
        if (event.role == "guest") {
            localRead("rsvp") { loadClaimedRsvpInternal(event.id) }
            // Tables are loaded only when the event enables the guest list.
            if (event.extra.optBoolean("guestListEnabled")) localRead("tables") { loadGuestTablesInternal(event.id) }
        } else {
            loadGuestManagement()
        }
        // The wall is opened only after the default section and its loads are set up.
        if (openWall) navigateEventSection("wall-viewer")
    }

    fun navigateEventSection(section: String) {
        do {
            val value = mutable.value
            val copy = value.copy(section = section, error = null, optionalReadNotice = null, checkIn = null, sectionMessage = null)
            // The list is reset only when switching between the plain and wall modes. For example,
            // with mediaForWall true, opening "media" clears media, filters and paging, while
            // reopening "wall-viewer" keeps the loaded list.
            val copyWithMedia = if (section in listOf("media", "wall-viewer") && value.mediaForWall != (section == "wall-viewer")) copy.copy(mediaLoaded = false, mediaForWall = section == "wall-viewer", media = emptyList(), nextMediaPage = null, status = "all", query = "", venueId = "", tags = emptySet(), selectedMedia = null, ) else copy
            if (mutable.compareAndSet(value, copyWithMedia)) break
        } while (true)
        // Loads start after the new section is committed. Media is fetched only when the reset
        // above, or an earlier open, left it unloaded.
        when (section) { "manage" -> loadMembers(); "guests", "tables", "messages", "overview" -> { if (mutable.value.selected?.role == "event_manager") loadGuestManagement() }; "commerce" -> loadCommerce(); "ai" -> loadStylesAndJobs(); "media", "wall-viewer" -> if (!mutable.value.mediaLoaded) refreshMedia(); "content" -> loadModule("venues") }
    }

}
