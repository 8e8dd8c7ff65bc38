package app.torverel.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val client = TorverelClient()
    private val mutable = MutableStateFlow(emptyState())
    val state: StateFlow<TorverelState> = mutable

    private var imageCatalogRequest = 0L

    /**
     * Loads the ready images of the selected event into the catalog. Pages without matches are
     * skipped until one has images or 100 pages were read; a repeated cursor ends the listing.
     */
    private fun queryImageCatalog(append: Boolean) = localRead("catalog") {
        val eventSnapshot = mutable.value
        val event = requireNotNull(eventSnapshot.selected)
        val eventId = event.id
        // Each call takes a new token; state is only written while it is still the latest, so a
        // slower, superseded query cannot overwrite newer results.
        val request = ++imageCatalogRequest
        mutable.update { it.copy(imageCatalogLoading = true, imageCatalogError = null) }
        try {
            var cursor = if (append) eventSnapshot.imageCatalogCursor else null
            // Appending keeps the cursors already seen, and the starting cursor is added too, so a
            // server that hands back any earlier cursor is caught.
            val seenCursors = if (append) eventSnapshot.imageCatalogSeenCursors.toMutableSet() else mutableSetOf<String>()
            cursor?.let { seenCursors.add(it) }
            val items = mutableListOf<TorverelMedia>(); var pages = 0; var note = ""; var chronologyComplete = false
            val encodedSearch = eventSnapshot.imageCatalogSearch.takeIf { it.isNotBlank() }?.let { "&search=${Uri.encode(it)}" }.orEmpty()
            while (true) {
                val cursorPart = cursor?.let { "&cursor=${Uri.encode(it)}" }.orEmpty()
                val query = "?status=ready&type=image$encodedSearch$cursorPart"
                val response = io { client.get("/events/$eventId/media$query") }
                items += response.optJSONArray("items").media().filter { it.type == "image" && it.status == "ready" }
                cursor = response.optString("nextCursor").takeUnless { it.isBlank() }
                pages += 1
                // Complete only when no cursor remains; a missing flag counts as complete.
                chronologyComplete = cursor == null && response.optBoolean("chronologyComplete", true)
                val next = cursor
                // A repeated cursor would loop forever, so paging stops and the result is marked
                // partial.
                if (next != null && !seenCursors.add(next)) {
                    cursor = null
                    chronologyComplete = false
                    note = getApplication<Application>().getString(R.string.event_cursor_repetido_resumen_parcial)
                } else if (next != null && items.isEmpty() && pages < 100) {
                    // Empty pages are skipped only while fewer than 100 pages were read in this
                    // call.
                    continue
                }
                if (cursor != null && items.isEmpty()) {
                    note = getApplication<Application>().getString(R.string.event_todavia_no_hay_coincidencias_en_estas_100_paginas)
                }
                if (!chronologyComplete && cursor == null && note.isBlank()) {
                    note = getApplication<Application>().getString(R.string.event_el_servidor_indica_un_resumen_parcial)
                }
                if (request == imageCatalogRequest) {
                    // Selected images are merged in so they stay listed; distinctBy keeps the
                    // first copy of each id.
                    mutable.update { current ->
                        val catalog = ((if (append) current.imageCatalog else emptyList()) + items + current.imageCatalogSelections.values)
                            .distinctBy { it.id }
                        current.copy(
                            imageCatalog = catalog,
                            imageCatalogCursor = cursor,
                            imageCatalogLoaded = true,
                            imageCatalogComplete = chronologyComplete,
                            imageCatalogNote = note,
                            imageCatalogSeenCursors = seenCursors.toSet(),
                        )
                    }
                }
                break
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (request == imageCatalogRequest) mutable.update { it.copy(imageCatalogError = readError(error)) }
        } finally {
            // Only the latest request clears the loading flag; a newer one still running owns it.
            if (request == imageCatalogRequest) mutable.update { it.copy(imageCatalogLoading = false) }
        }
    }
}
