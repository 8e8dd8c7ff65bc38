package app.torverel.android

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class TorverelViewModel(
    app: Application,
    private val savedState: SavedStateHandle
) : AndroidViewModel(app) {
    private val client = TorverelClient(app)
    private val work = WorkManager.getInstance(app)
    /**
     * The initial state comes from the saved-state keys, so a shared event link and the invitation
     * revision persist across process recreation; openSignIn is set only when the stored flag is
     * true, and a missing flag counts as false.
     */
    private val mutable = MutableStateFlow(
        TorverelState(
            sharedEventLink = savedState.get<String>("sharedEventId")?.let {
                SharedEventLink(
                    identifier = it,
                    openSignIn = savedState.get<Boolean>("sharedEventSignIn") == true
                )
            },
            incomingInvitationRevision = savedState["incomingInvitationRevision"] ?: 0L,
            pendingInvite = client.pendingInvite(),
            pendingManagerInvite = client.pendingManagerInvite()
        )
    )
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    val configured get() = client.configured
    private var challenge: JSONObject? = null
    private var challengeUsername = ""
    private var summaryRequest = 0L
    private var eventRequest = 0L
    private var invitationRequest = 0L
    private var mediaRequest = 0L
    private var imageCatalogRequest = 0L
    private var mediaViewerRequest = 0L
    private var authenticationEpoch = 0L
    private var sessionInitializationStarted = false
    private var sharedEventReader: Pair<String, String>? = null
    private var sharedEventRead: Job? = null
    private var sharedMediaRead: Job? = null
    private var sharedMediaViewerRead: Job? = null
    private var pendingInvitationAttempt: Pair<String, Long>? = null
    private val actions = mutableSetOf<Job>()
    private val aiAttempts = AiAttemptStore(app)
    private val observedUploads = mutableSetOf<UUID>()
    private val pendingMedia = mutableMapOf<String, PendingMedia>()
    private val sectionJobs = mutableMapOf<String, Job>()
    private val sectionReads = mutableMapOf<String, suspend () -> Unit>()

    init {
        // Polls pending media of the selected event until each one reaches a final status.
        viewModelScope.launch {
            while (true) {
                delay(5000L)
                val current = mutable.value
                val eventId = current.selected?.id
                // filterValues returns a new map, so the removals below do not disturb this
                // iteration. Media queued under another session or event is not polled.
                val relevant = pendingMedia.filterValues {
                    it.eventId == eventId && it.sessionId == client.sessionId
                }
                // Nothing is polled while signed out, busy, with no event selected or nothing
                // pending, but the loop keeps running.
                if (eventId == null || !current.signedIn || current.busy || relevant.isEmpty()) continue
                relevant.forEach { (mediaId, pending) ->
                    if (System.currentTimeMillis() - pending.queuedAt > 600_000L) {
                        pendingMedia.remove(mediaId)
                        return@forEach
                    }
                    // A failed request leaves the entry in place, so it is retried on the next
                    // 5-second tick.
                    runCatching {
                        val response = io { client.get("/events/$eventId/media/$mediaId") }
                        val status = response.optJSONObject("media")?.optString("status")
                        if (status == "ready" || status == "failed" || status == "rejected" || status == "deleted") {
                            pendingMedia.remove(mediaId)
                            // This is checked again after the suspending request because the
                            // selection or session may have changed while it ran.
                            if (mutable.value.selected?.id == eventId &&
                                client.sessionId == pending.sessionId
                            ) {
                                if (mutable.value.mediaLoaded) refreshMedia()
                                if (mutable.value.imageCatalogLoaded) {
                                    loadImageCatalog(mutable.value.imageCatalogSearch)
                                }
                                if (pending.announce) {
                                    mutable.update {
                                        it.copy(
                                            notice = getApplication<Application>().getString(
                                                if (status == "ready") R.string.event_tu_archivo_ya_esta_disponible_en_la_galeria
                                                else R.string.event_el_archivo_no_se_pudo_procesar_revisa_el
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Watches the queued upload work.
        viewModelScope.launch {
            // Every emission of the tagged work list triggers recovery, not just the first.
            work.getWorkInfosByTagFlow("torverel_upload").collect {
                recoverStagedUploads()
            }
        }
    }

    fun authPage(page: String) {
        // Switching the auth page drops the login challenge, the selected event and the loaded
        // events.
        authenticationEpoch++
        client.invalidateAuthentication()
        challenge = null; challengeUsername = ""
        mutable.update {
            it.copy(
                page = page,
                selected = null,
                events = emptyList(),
                busy = false,
                error = null,
                notice = null
            )
        }
    }
    fun googleLogin() {
        try {
            val destination = client.googleAuthorization()
            // FLAG_ACTIVITY_NEW_TASK is required because this starts from the Application context,
            // not an Activity.
            getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, destination).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: Exception) {
            mutable.update { it.copy(error = error.message ?: getApplication<Application>().getString(R.string.event_no_se_puede_abrir_google)) }
        }
    }

}
