package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// This excerpt holds the media paging and refresh logic for the selected event, plus
// loading of further media pages. The members below are declared in other parts of the
// class and are used here:
//   private fun mediaPath(eventId: String, snapshot: TorverelState, cursor: String?): String
//   private suspend fun refreshMediaSummaryInternal(eventId: String)
//   private fun localRead(section: String, block: suspend () -> Unit)
//   suspend fun <T> io(block: () -> T): T
class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient()
    private val mutable = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutable.asStateFlow()
    private var mediaRequest = 0L
    private var authenticationEpoch = 0L

    private suspend fun refreshMediaInternal(eventId: String, updateSummary: Boolean = true) {
        val snapshot = mutable.value
        if (snapshot.selected?.id != eventId) return
        val request = ++mediaRequest
        val epoch = authenticationEpoch
        val currentLoaded = snapshot.media
        // Refresh reloads at least as many items as are already shown, with a minimum of 30. For
        // example, 12 loaded items give 30, and 45 give 45.
        val requestedLimit = currentLoaded.size.coerceAtLeast(30)
        // This is the id of the last item shown before the refresh. Paging continues until it
        // appears again, so the user's scroll position stays covered.
        val firstTarget = currentLoaded.lastOrNull()?.id
        val loaded = mutableListOf<TorverelMedia>()
        var cursor: String? = null
        var pages = 0
        val seen = linkedSetOf<String>()
        var gapWarning = ""
        var complete: JSONObject = io { client.get(mediaPath(eventId, snapshot, cursor)) }
        while (true) {
            loaded += complete.optJSONArray("items").media()
            cursor = complete.optString("nextCursor").ifBlank { null }
            pages += 1
            // A repeated cursor would make paging loop forever, so it ends paging and sets a
            // warning.
            if (cursor != null && !seen.add(cursor)) {
                cursor = null
                gapWarning = getApplication<Application>().getString(R.string.event_paginacion_interrumpida_por_un_cursor_repetido_la_lista)
                break
            }
            if (cursor == null) break
            if (!((loaded.size >= requestedLimit) && (firstTarget == null || loaded.any { it.id == firstTarget })) && pages < 100) {
                complete = io { client.get(mediaPath(eventId, snapshot, cursor)) }
            } else break
        }
        if (cursor != null && pages == 100) gapWarning = getApplication<Application>().getString(R.string.event_consulta_limitada_a_100_paginas_carga_mas_para)
        // If paging was cut short before the old last item came back, the old list is kept and
        // only the warning is set, so the refresh never shrinks the list.
        val preserveAfterFailure = gapWarning.isNotBlank() && firstTarget != null && loaded.none { it.id == firstTarget }
        // The result is dropped if a newer media request, a new authentication, another event or
        // another user came in while pages were loading.
        if (request == mediaRequest && epoch == authenticationEpoch && mutable.value.selected?.id == eventId && mutable.value.meId == snapshot.meId) mutable.update {
            if (preserveAfterFailure) it.copy(mediaWarning = getApplication<Application>().getString(R.string.event_value_1_s_se_conservan_los_recuerdos_anteriores_para, gapWarning)) else it.copy(
                media = loaded.distinctBy { moment -> moment.id },
                mediaCursor = cursor,
                mediaWarning = gapWarning,
                mediaSeenCursors = seen.toSet(),
                mediaError = null,
                mediaLoaded = true
            )
        }
        // Refresh the summary only when asked and while this request is still the latest one.
        if (updateSummary && request == mediaRequest) refreshMediaSummaryInternal(eventId)
    }

    fun moreMedia() = localRead("media") {
        val snapshot = mutable.value
        val event = requireNotNull(snapshot.selected)
        var cursor = snapshot.mediaCursor ?: return@localRead
        val request = ++mediaRequest
        val loaded = mutableListOf<TorverelMedia>()
        // The starting cursor is seeded into the set so that a server echoing it back counts as a
        // repeat.
        val seen = snapshot.mediaSeenCursors.toMutableSet().also { it += cursor }
        var nextCursor: String? = null
        var pages = 0
        var gapWarning = ""
        var complete: JSONObject = io { client.get(mediaPath(event.id, snapshot, cursor)) }
        while (true) {
            loaded += complete.optJSONArray("items").media()
            nextCursor = complete.optString("nextCursor").ifBlank { null }
            pages += 1
            if (nextCursor != null && !seen.add(nextCursor!!)) {
                nextCursor = null
                gapWarning = getApplication<Application>().getString(R.string.event_paginacion_interrumpida_por_un_cursor_repetido_la_lista)
                break
            }
            if (nextCursor != null) cursor = nextCursor!!
            // Empty pages are skipped until one yields items, up to 100 pages.
            if (nextCursor == null || loaded.isNotEmpty() || pages >= 100) break
            complete = io { client.get(mediaPath(event.id, snapshot, cursor)) }
        }
        if (nextCursor != null && pages == 100) gapWarning = getApplication<Application>().getString(R.string.event_todavia_no_hay_coincidencias_en_estas_100_paginas)
        if (request == mediaRequest && mutable.value.selected?.id == event.id && mutable.value.meId == snapshot.meId) mutable.update {
            // distinctBy keeps the first occurrence, so items already shown win over reloaded ones
            // with the same id.
            it.copy(media = (it.media + loaded).distinctBy { value -> value.id }, mediaCursor = nextCursor, mediaWarning = gapWarning, mediaSeenCursors = seen.toSet(), mediaError = null)
        }
    }
}
