package app.torverel.android

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Holds the app state and drives sign-in, shared event links and background uploads. */
class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    internal val client = TorverelClient(
        application.getSharedPreferences("torverel", Context.MODE_PRIVATE),
    ) { application.assets.open("pinned.pem") }
    private val work = WorkManager.getInstance(application)
    private val savedState = SavedStateHandle()
    internal val mutable = MutableStateFlow(savedState.readState())
    val state: StateFlow<TorverelState> = mutable
    private var sessionInitializationStarted = false
    private var sharedEventRead: Job? = null
    private var sharedEventReader: Pair<String, String>? = null
    private var sharedMediaRead: Job? = null
    private var sharedMediaViewerRead: Job? = null

    fun completeLogin(uri: Uri) {
        // Set before the login finishes, so links that arrive during sign-in are resolved at once
        // instead of left pending.
        sessionInitializationStarted = true
        act {
            // Read before completeLogin, which may replace the session id, so the two can be
            // compared.
            val previousSession = client.sessionId
            io { client.completeLogin(uri) }
            // A different session must not pick up uploads staged by the previous one.
            if (previousSession != null && previousSession != client.sessionId)
                io {
                    work.cancelAllWorkByTag("torverel_upload")
                    File(getApplication<Application>().filesDir, "uploads")
                        .listFiles()
                        ?.forEach { it.delete() }
                }
            // Export state from any earlier account is cleared on every sign-in.
            mutable.update {
                it.copy(
                    signedIn = true,
                    exportQuery = "",
                    exportResult = null,
                    exportItems = emptyList(),
                    exportCursor = null,
                    exportError = null,
                    exportSelection = emptyList(),
                )
            }
            loadMeInternal()
            refreshEventsInternal()
        }
    }

    fun retryAccountInitialization() {
        val current = mutable.value
        // A blank meId while signed in means /me has not loaded a user, so only that case is
        // retried.
        if (current.signedIn && current.meId.isBlank()) act {
            loadMeInternal()
            refreshEventsInternal()
        }
    }

    private suspend fun loadMeInternal() {
        val response = io { client.get("/me") }
        val user = response.optJSONObject("user")
        mutable.update {
            it.copy(
                meId = user?.optString("id").orEmpty(),
                meDisplayName = user?.optString("displayName").orEmpty(),
                meEmail = user?.optString("email").orEmpty(),
            )
        }
        // Runs after meId is stored, because recovery filters journals by owner.
        recoverStagedUploads()
    }

    /** Re-enqueues journaled uploads of this session and user that have no work scheduled. */
    private suspend fun recoverStagedUploads() {
        io {
            val session = client.sessionId ?: return@io
            // If /me returned no user this is empty, and only journals with an empty owner match.
            val owner = mutable.value.meId
            val directory = File(getApplication<Application>().filesDir, "uploads")
            val journals = directory.listFiles { file ->
                file.isFile && file.name.endsWith(".json")
            }.orEmpty()
            for (entry in journals) {
                val key = entry.name.removeSuffix(".json")
                // The journal key doubles as the work id, so names that are not UUIDs are skipped.
                val id = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
                val journal = runCatching {
                    UploadJournal(directory, key)
                }.getOrNull() ?: continue
                if (!journal.file.isFile || journal.sessionId != session || journal.ownerId != owner)
                    continue
                // Any work info under this tag, finished or not, counts as scheduled, so only
                // uploads with no work record are re-enqueued.
                val statuses = work.getWorkInfosByTag("upload:$key").get()
                if (statuses.isNotEmpty())
                    continue
                val request = OneTimeWorkRequestBuilder<UploadWorker>()
                    .setId(id)
                    .setInputData(workDataOf("uploadKey" to key))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag("torverel_upload")
                    .addTag("event:${journal.eventId}")
                    .addTag("upload:$key")
                    .addTag("session:$session")
                    .build()
                work.enqueue(request)
            }
        }
    }

    /** A link may point at one shared event; anything else is handled as an invite link. */
    fun receiveEventOrInviteLink(uri: Uri) {
        val eventId = sharedEventId(uri)
        if (eventId == null) {
            receiveInviteLink(uri)
            return
        }
        dismissSharedEvent()
        savedState["sharedEventId"] = eventId
        mutable.update {
            it.copy(
                sharedEvent = SharedEventLink(eventId),
            )
        }
        // Before the session has been initialized the link stays pending.
        if (sessionInitializationStarted) resolveSharedEvent()
    }

    /** Reads the shared event once per event and reader unless forced. */
    fun resolveSharedEvent(force: Boolean = false, loadWall: Boolean = true) {
        val current = mutable.value
        val sharedEvent = current.sharedEvent ?: return
        // Waits while busy, while the signed-in user is still unknown, or while the link needs a
        // sign-in that has not happened.
        if (current.busy || current.signedIn && current.meId.isBlank() || sharedEvent.signIn && !current.signedIn)
            return
        // meId is part of the key, so another user reads the same event again.
        val reader = sharedEvent.id to current.meId
        if (!force && sharedEventReader == reader) return
        // Stored before launching, so repeated calls during the read return early.
        sharedEventReader = reader
        // Earlier reads are cancelled so their results cannot overwrite this event.
        sharedEventRead?.cancel()
        sharedMediaRead?.cancel()
        sharedMediaViewerRead?.cancel()
        savedState.remove<Boolean>("sharedEventSignIn")
        // Only the id and media filter are carried over; other link fields take their defaults.
        mutable.update {
            it.copy(
                sharedEvent = SharedEventLink(
                    sharedEvent.id,
                    mediaFilter = sharedEvent.filter,
                ),
            )
        }
        sharedEventRead = viewModelScope.launch {
            // Gets the snapshot taken before the link was rebuilt.
            resolveSharedEventWork(current, sharedEvent, loadWall)
        }
    }

}
