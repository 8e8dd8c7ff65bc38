package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class TorverelViewModel(application: Application): AndroidViewModel(application) {
    private val mutableState = MutableStateFlow(TorverelState())
    val state: StateFlow<TorverelState> = mutableState.asStateFlow()

    private lateinit var client: TorverelClient
    private var authenticationEpoch = 0L

    private var summaryRequest = 0L

    // Loads the media summary of an event page by page, merges the counts and owners,
    // and publishes the result to the state flow.
    private suspend fun refreshMediaSummaryInternal(eventId: String) {
        val before = mutableState.value
        if (before.selected?.id != eventId || before.meId.isBlank()) return
        summaryRequest += 1
        val request = summaryRequest
        // Captured before any I/O so the staleness check after the loop can detect changes made
        // while pages were loading.
        val epoch = authenticationEpoch
        val clientGeneration = client.generation()
        val counts = mutableMapOf<String, Long>()
        val ownerCounts = mutableMapOf<String, Long>()
        var own = 0L
        var cursor: String? = null
        var pages = 0
        var complete = false
        var error = ""
        val seenCursors = mutableSetOf<String>()
        try {
            do {
                val data = io {
                    client.mediaSummary(eventId, cursor)
                }
                // Counts are summed across pages, so only per-page counts on the expected basis
                // are accepted.
                if (data.optString("countScope") != "page" ||
                    data.optString("basis") != "ready_media" ||
                    !data.optBoolean("aiIncludedInImages")) {
                    throw IllegalArgumentException(getApplication<Application>().getString(R.string.event_resumen_de_medios_incompatible))
                }
                // A missing key throws, and a negative value fails the require; both end in the
                // partial-summary error.
                val parsedCounts = data.getJSONObject("counts").let { source ->
                    listOf("total", "image", "video", "ai", "pending_upload", "processing", "rejected", "failed", "archived")
                        .associateWith { key ->
                            source.getLong(key).also { value -> require(value >= 0) }
                        }
                }
                val parsedOwn = data.getLong("ownCount").also { require(it >= 0) }
                // Owner counts are read only for event managers; other roles get an empty map.
                val parsedOwnerCounts = if (before.selected?.role != "event_manager") emptyMap()
                    else data.getJSONObject("ownerCounts").let { source ->
                        source.keys().asSequence().associateWith { key ->
                            source.getLong(key).also { item -> require(item >= 0) }
                        }
                    }
                // Sums per key across pages, e.g. "total" 3 and then 2 gives 5.
                parsedCounts.forEach { (key, value) -> counts[key] = counts.getOrDefault(key, 0L) + value }
                parsedOwnerCounts.forEach { (id, count) -> ownerCounts[id] = ownerCounts.getOrDefault(id, 0L) + count }
                own += parsedOwn
                pages += 1
                cursor = data.optString("nextCursor").takeIf { it.isNotBlank() }
                // A repeated cursor would loop forever, so paging stops and the totals so far are
                // kept as partial.
                if (cursor != null && !seenCursors.add(cursor!!)) {
                    error = getApplication<Application>().getString(R.string.event_cursor_repetido_resumen_parcial)
                    break
                }
                // Complete only when the last page has no cursor and the server also marks it
                // complete.
                complete = cursor == null && data.optBoolean("complete")
            } while (cursor != null && pages < 100)
            if (!complete && error.isBlank()) error = if (pages == 100) {
                getApplication<Application>().getString(R.string.event_limite_de_100_paginas_resumen_parcial)
            } else {
                getApplication<Application>().getString(R.string.event_el_servidor_indica_un_resumen_parcial)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not recorded as a summary error.
            throw cancelled
        } catch (exposed: Exception) {
            // Any failure keeps the counts merged from earlier pages and publishes them with the
            // error.
            error =
                getApplication<Application>().getString(
                    R.string.event_resumen_parcial_1_s,
                    exposed.message
                        ?: getApplication<Application>().getString(R.string.event_no_se_pudo_consultar),
                )
        }
        val current = mutableState.value
        // Publishes only if no newer refresh started, authentication and client are unchanged, and
        // the same event and user are still selected; otherwise the result is dropped as stale.
        if (request != summaryRequest || epoch != authenticationEpoch ||
            clientGeneration != client.generation() ||
            current.selected?.id != eventId || current.meId != before.meId) return
        mutableState.update {
            it.copy(mediaSummary = TorverelMediaSummary(counts.toMap(), own, ownerCounts.toMap(), complete, pages, error))
        }
    }
}
