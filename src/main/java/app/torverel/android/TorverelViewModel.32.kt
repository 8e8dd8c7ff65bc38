package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import java.util.concurrent.CancellationException

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var client: TorverelClient
    private lateinit var mutable: MutableStateFlow<TorverelState>
    private lateinit var state: StateFlow<TorverelState>

    fun inspectDuplicate(ids: List<String>) = act {
        val eventId = requireNotNull(mutable.value.selected).id
        val found = mutable.value.duplicateMedia.toMutableMap()
        val errors = mutableListOf<String>()
        ids.forEach { id ->
            try {
                val response = io { client.get("/events/$eventId/media/$id") }
                // Wraps the single object in an array to reuse the list parser, then takes its
                // only element.
                found[id] = JSONArray().apply { put(response.getJSONObject("media")) }.media().first()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Drops any entry left from an earlier inspection, so a failed id never shows
                // stale media.
                found.remove(id)
                errors += "$id: ${error.message ?: getApplication<Application>().getString(R.string.event_no_disponible)}"
            }
        }
        mutable.update { current -> current.copy(duplicateMedia = found.toMap(), duplicateErrors = errors.takeIf { it.isNotEmpty() }?.joinToString("\n")) }
    }

    fun loadMediaRetention() = act {
        val eventId = requireNotNull(mutable.value.selected).id
        val rows = mutableListOf<TorverelMedia>()
        var cursor: String? = null
        var pages = 0
        // Follows the cursor until it runs out, but reads at most 100 pages.
        do {
            val response = io {
                val query = cursor?.let { "?cursor=${Uri.encode(it)}" }.orEmpty()
                client.get("/events/$eventId/media/expiry$query")
            }
            rows += response.optJSONArray("items").media()
            // A blank or missing nextCursor ends paging.
            cursor = response.optString("nextCursor").takeIf { it.isNotBlank() }
            pages += 1
        } while (cursor != null && pages < 100)
        // A non-null cursor here means the loop stopped at the page cap, so the status reports
        // partial results. distinctBy keeps the first row per id across pages.
        mutable.update { current ->
            current.copy(
                mediaRetention = rows.distinctBy { it.id },
                retentionStatus = if (cursor == null) getApplication<Application>().getString(R.string.event_todas_las_paginas_actuales_revisadas) else getApplication<Application>().getString(R.string.event_parcial_limite_de_100_paginas_las_cifras_siguientes)
            )
        }
    }
}
