package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable

    internal val client = TorverelClient(application.applicationContext.dataDir)
    private var authenticationEpoch = 0L
    private var eventRequest = 0L

    private suspend fun loadAccountExportInternal(mediaCursor: String?, extraDeletionReceiptIds: List<String>) {
        val requestEpoch = client.sessionId
        // A null cursor omits the query and requests the first page. A non-null cursor is
        // URL-encoded.
        val response = io { client.get("/account/export${mediaCursor?.let { "?mediaCursor=${Uri.encode(it)}" }.orEmpty()}") }
        // Drop the response if the session changed while the request was running.
        if (requestEpoch == null || client.sessionId != requestEpoch) return
        // Keeps at most the first 30 entries and skips non-object items and entries with a blank
        // mediaId or downloadUrl.
        val accountOriginals = response.optJSONArray("mediaDownloads")?.let { arr ->
            (0 until minOf(arr.length(), 30)).mapNotNull { index ->
                val item = arr.optJSONObject(index) ?: return@mapNotNull null
                val mediaId = item.optString("mediaId")
                val downloadUrl = item.optString("downloadUrl")
                if (mediaId.isNotBlank() && downloadUrl.isNotBlank()) AccountOriginal(mediaId, item.optString("fileName"), item.optString("mimeType"), downloadUrl) else null
            }
        }.orEmpty()
        mutable.update {
            it.copy(
                accountExportStatus = response.optString("status"),
                accountExportUrl = response.optString("downloadUrl").ifBlank { null },
                accountOriginals = accountOriginals,
                accountOriginalsCursor = mediaCursor,
                accountOriginalsNextCursor = response.optString("nextMediaCursor").ifBlank { null },
                deletionReceiptIds = extraDeletionReceiptIds,
            )
        }
    }

    fun requestAccountDeletion() = act {
        io { client.delete("/me") }
        logout()
        // Replaces the whole state after logout, so only the message remains.
        mutable.value = TorverelState(
            message = getApplication<Application>().getString(R.string.event_solicitud_de_baja_registrada),
        )
    }

    fun refreshMedia() = localRead("media") {
        mutable.value.selected?.id?.let { refreshMediaInternal(it) }
    }

    suspend fun refreshVisibleMedia(eventId: String?) {
        val visibleEvent = mutable.value.selected
        // Skips the refresh when another event or section is showing, or while a load or action is
        // running.
        if (visibleEvent?.id != eventId || mutable.value.eventSection !in listOf("media", "wall-viewer") || mutable.value.mediaLoading || mutable.value.busy) return
        val accessEpoch = authenticationEpoch
        val requestedEventId = eventRequest
        mutable.update { it.copy(mediaLoading = true, error = null) }
        try {
            refreshMediaInternal(eventId, updateSummary = false)
        } catch (exception: CancellationException) {
            // Rethrown so cancellation propagates instead of being shown as an error.
            throw exception
        } catch (exception: Exception) {
            // Only report the failure if the user is still on the same session and event.
            if (accessEpoch == authenticationEpoch && requestedEventId == eventRequest) {
                mutable.update { it.copy(signedIn = client.signedIn, error = readError(exception)) }
            }
        } finally {
            // Leaves mediaLoading alone if the session or event changed during the request.
            if (accessEpoch == authenticationEpoch && requestedEventId == eventRequest) {
                mutable.update { it.copy(mediaLoading = false) }
            }
        }
    }

}
