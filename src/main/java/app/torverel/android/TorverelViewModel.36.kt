package app.torverel.android

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient(this.application)
    private val work = WorkManager.getInstance(this.application)
    private val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    private var eventRequest = 0L
    private var imageCatalogRequest = 0L
    private var mediaRequest = 0L
    private var summaryRequest = 0L
    private var authenticationEpoch = 0L
    private val actions = mutableSetOf<Job>()
    private val sectionJobs = mutableMapOf<String, Job>()
    private val sectionReads = mutableMapOf<String, suspend () -> Unit>()

    /**
     * Copies the picked content into target and stops with an error as soon as more than
     * maximumBytes have been read. A chunk that would cross the limit is never written, so target
     * never holds more than maximumBytes.
     */
    private fun stageUpload(
        resolver: ContentResolver,
        uri: Uri,
        target: File,
        context: TorverelViewModel,
        maximumBytes: Long,
    ) {
        // openInputStream can return null, and that case gets the same user-facing error path as
        // other failures.
        val input = resolver.openInputStream(uri) ?: throw IllegalArgumentException(
                context.getApplication<Application>().getString(R.string.event_no_se_puede_abrir_el_archivo),
            )
        input.use { source ->
            target.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                var copied = 0L
                while (true) {
                    val count = source.read(buffer)
                    if (count < 0) {
                        break
                    }
                    copied += count.toLong()
                    // The running total is checked before writing. With a 100-byte limit and
                    // chunks of 60 and 50, the second chunk makes 110 and throws, leaving 60 bytes
                    // written.
                    if (copied > maximumBytes) {
                        throw IllegalArgumentException(
                            context.getApplication<Application>().getString(R.string.event_el_archivo_supera_el_limite_permitido),
                        )
                    }
                    output.write(buffer, 0, count)
                }
            }
        }
    }

    fun cancelUpload(id: UUID, key: String) {
        work.cancelWorkById(id)
        val uploads = File(getApplication<Application>().filesDir, "uploads")
        val parsed = runCatching {
            java.util.UUID.fromString(key)
        }
        // Only keys that parse as a UUID reach UploadJournal. A failed delete is ignored so the
        // entry still leaves the visible list.
        if (parsed.isSuccess) {
            runCatching {
                UploadJournal(uploads, key).delete()
            }
        }
        mutable.update { current ->
            current.copy(
                uploads = current.uploads.filterNot { it.key == key },
            )
        }
    }

    fun retryUpload(key: String) {
        if (runCatching {
                java.util.UUID.fromString(key)
            }.isFailure) {
            return
        }
        val uploads = File(getApplication<Application>().filesDir, "uploads")
        val journal = runCatching {
            UploadJournal(uploads, key)
        }.getOrNull() ?: return
        // Only re-enqueues a journal whose file exists and was created under the current client
        // session and signed-in user.
        if (!journal.file.isFile ||
            journal.sessionId != client.sessionId ||
            journal.ownerId != mutable.value.meId
        ) {
            return
        }
        // Exponential backoff starting at 30 seconds, so retries wait roughly 30, 60, 120 seconds
        // and so on. The tags let the work be found by event, upload key or session.
        work.enqueue(
            OneTimeWorkRequestBuilder<UploadWorker>()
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
                .addTag("session:${journal.sessionId}")
                .build(),
        )
    }

    private fun cancelEventReads() {
        // Bumping every counter makes reads captured under the old values drop their results.
        eventRequest += 1
        mediaRequest += 1
        summaryRequest += 1
        imageCatalogRequest += 1
        // A copy is iterated so the map can change while jobs are being cancelled.
        sectionJobs.values.toList().forEach { it.cancel() }
        sectionJobs.clear()
        sectionReads.clear()
    }

    private fun readError(error: Exception): String =
        if (error is IOException) {
            getApplication<Application>().getString(R.string.event_sin_conexion_intentalo_de_nuevo)
        } else {
            error.message ?: getApplication<Application>().getString(R.string.event_no_se_pudo_completar_la_operacion)
        }

    private fun localRead(section: String, block: suspend () -> Unit) {
        val eventId = state.value.selected?.id ?: return
        // Captured so a late failure or retry can tell whether the event or the session changed
        // meanwhile.
        val request = eventRequest
        val session = authenticationEpoch
        val previous = sectionJobs.remove(section)
        previous?.cancel()
        sectionReads[section] = block
        if (state.value.busy) {
            // An action is running: retry the read once it is over, if the same event is still selected.
            val deferred = viewModelScope.launch(start = CoroutineStart.LAZY) {
                // Waits until the action ends or another event is selected. Only the first case
                // retries, because of the check below.
                state.first { !it.busy || it.selected?.id != eventId }
                if (session == authenticationEpoch &&
                    request == eventRequest &&
                    state.value.selected?.id == eventId
                ) {
                    localRead(section, block)
                }
            }
            sectionJobs[section] = deferred
            deferred.start()
            return
        }
        mutable.update { current ->
            current.copy(
                sectionLoading = current.sectionLoading + section,
                sectionErrors = current.sectionErrors - section,
                infoLoading = if (section == "info") true else current.infoLoading,
                infoError = if (section == "info") null else current.infoError,
                mediaLoading = if (section == "media") true else current.mediaLoading,
                mediaError = if (section == "media") null else current.mediaError,
                guestsLoaded = if (section == "guests") false else current.guestsLoaded,
            )
        }
        // Started lazily and stored in sectionJobs before starting, so the finally check can match
        // this job even if the body finishes at once.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is never shown as a section error.
                throw error
            } catch (error: Exception) {
                if (session == authenticationEpoch &&
                    request == eventRequest &&
                    state.value.selected?.id == eventId
                ) {
                    mutable.update { current ->
                        current.copy(
                            sectionErrors = current.sectionErrors + (section to readError(error)),
                            infoError = if (section == "info") readError(error) else current.infoError,
                            mediaError = if (section == "media") readError(error) else current.mediaError,
                        )
                    }
                }
            } finally {
                // Only the job still registered for the section clears its loading flags. A
                // replaced or cancelled-and-superseded job leaves them to its successor.
                if (session == authenticationEpoch &&
                    sectionJobs[section] == coroutineContext[Job]
                ) {
                    sectionJobs.remove(section)
                    mutable.update { current ->
                        current.copy(
                            sectionLoading = current.sectionLoading - section,
                            infoLoading = if (section == "info") false else current.infoLoading,
                            mediaLoading = if (section == "media") false else current.mediaLoading,
                        )
                    }
                }
            }
        }
        sectionJobs[section] = job
        job.start()
    }

    /**
     * The receipt's sessionId holds the meId taken when it was created.
     */
    fun isCurrentEditorReceipt(receipt: EditorReceipt): Boolean =
        receipt.sessionEpoch == authenticationEpoch &&
            receipt.sessionId == state.value.meId &&
            receipt.eventId == state.value.selected?.id

    private fun editorConfirmed(
        operationId: String?,
        kind: EditorOperationKind,
        eventId: String?,
        collaboratorUserId: String?,
        result: JSONObject? = null,
        recipientName: String = "",
    ) {
        // Without an operation id there is nothing to confirm, so no receipt is stored.
        if (operationId == null) {
            return
        }
        mutable.update { current ->
            current.copy(
                editorReceipt = EditorReceipt(
                    operationId = operationId,
                    kind = kind,
                    eventId = eventId,
                    sessionId = current.meId,
                    sessionEpoch = authenticationEpoch,
                    collaboratorUserId = collaboratorUserId,
                    invitationId = result
                        ?.optJSONObject("invitation")
                        ?.optString("id"),
                    invitationToken = result?.optString("token"),
                    recipientName = recipientName,
                ),
            )
        }
    }

    private fun act(block: suspend () -> Unit) {
        // Only one action runs at a time. Calls made while busy are dropped, not queued.
        if (state.value.busy) {
            return
        }
        val session = authenticationEpoch
        // Captured before cancelEventReads clears sectionReads.
        val interruptedReads = sectionReads.toMap()
        cancelEventReads()
        // busy must be set before the reads are re-queued, so localRead takes its waiting branch
        // instead of reading now.
        mutable.update {
            it.copy(
                busy = true,
                error = null,
                message = null,
                sectionLoading = emptySet(),
                infoLoading = false,
                mediaLoading = false,
                summaryLoading = false,
            )
        }
        // The interrupted reads are queued again and resume when the action has finished.
        interruptedReads.forEach { (section, read) -> localRead(section, read) }
        val deferred = viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An error or busy reset from an action begun under an earlier authentication is
                // not applied to the current state.
                if (session == authenticationEpoch) {
                    mutable.update { it.copy(error = readError(error)) }
                }
            } finally {
                if (session == authenticationEpoch) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
        actions += deferred
        deferred.invokeOnCompletion {
            actions -= deferred
        }
    }

    /**
     * Runs block on the IO dispatcher, then throws CancellationException if the coroutine was
     * cancelled or the authentication changed while it ran. Callers treat that like cancellation
     * and show no error.
     */
    private suspend fun <T> io(block: () -> T): T {
        val session = authenticationEpoch
        return withContext(Dispatchers.IO) { block() }
            .also {
                coroutineContext.ensureActive()
                if (session != authenticationEpoch) {
                    throw CancellationException("Authentication changed")
                }
            }
    }
}
