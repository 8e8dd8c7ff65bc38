package app.torverel.android

import android.app.Application
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

// This excerpt of TorverelViewModel holds the actions that download media, close the
// media viewer, delete a media item and load the duplicate groups of the selected event.
// Members used here and declared in other parts:
//   fun refreshMedia()
//   fun loadImageCatalog(search: String)
//   private fun cancelMediaViewerRead()
//   private fun act(block: suspend () -> Unit)
//   suspend fun <T> io(block: () -> T): T
class TorverelViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(
        TorverelState(
            status = application.getString(R.string.event_comprobando_sesion_segura),
            authenticationReady = SecureStore(application).hasSession(),
        ),
    )
    val state = mutable.asStateFlow()
    private val client = TorverelClient(SecureStore(application), BuildConfig.TORVEREL_API_BASE_URL)

    fun downloadMedia(mediaId: String) {
        act {
            val event = requireNotNull(state.value.selected)
            // The media record is fetched again instead of taken from state. It is put in a
            // one-element array so the array reader can parse it.
            val media = JSONArray().put(io { client.get("/events/${event.id}/media/$mediaId") }.getJSONObject("media")).media().first()
            val url = media.downloadUrl
                ?: throw IllegalStateException(getApplication<Application>().getString(R.string.event_la_descarga_del_original_todavia_no_esta_disponible))
            // Any other or missing MIME type is saved as "jpg".
            val extension = when (media.mimeType) {
                "image/webp" -> "webp"; "image/png" -> "png"; "video/mp4" -> "mp4"
                "video/webm" -> "webm"; "video/quicktime" -> "mov"; else -> "jpg"
            }
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(media.fileName.ifBlank { getApplication<Application>().getString(R.string.event_recuerdo_torverel) }).setMimeType(media.mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "torverel-${media.id}.$extension")
            getApplication<Application>().getSystemService(DownloadManager::class.java).enqueue(request)
            mutable.update { it.copy(status = getApplication<Application>().getString(R.string.event_descarga_anadida_encontraras_el_archivo_en_descargas)) }
        }
    }

    private var mediaViewerRequest = 0L
    fun closeMediaViewer() {
        mediaViewerRequest++
        cancelMediaViewerRead()
        mutable.update { it.copy(mediaViewer = null) }
    }

    fun closeComparison() = mutable.update { it.copy(comparison = null) }

    fun deleteMedia(mediaId: String) {
        act {
            val event = requireNotNull(state.value.selected)
            io { client.delete("/events/${event.id}/media/$mediaId") }
            // The deleted item is removed locally before the refresh, so it disappears even if the
            // refresh fails.
            mutable.update {
                it.copy(
                    imageCatalogSelections = it.imageCatalogSelections - mediaId,
                    imageCatalog = it.imageCatalog.filterNot { media -> media.id == mediaId },
                )
            }
            refreshMedia()
            // The catalog is reloaded with its current search only if it was loaded before.
            if (state.value.imageCatalogLoaded) loadImageCatalog(state.value.imageCatalogSearch)
        }
    }

    fun loadDuplicates() {
        act {
            val event = requireNotNull(state.value.selected)
            val groups = linkedMapOf<String, TorverelDuplicate>()
            var cursor: String? = null; var pages = 0; var complete = true; var status = "pending"
            // The cursor is still null here, so the first request has no cursor parameter.
            var page = io { client.get("/events/${event.id}/media/duplicates?includeSimilar=true${cursor?.let { "&cursor=${Uri.encode(it)}" } ?: ""}") }
            // Follows the next cursor for at most 100 pages
            do {
                // The index counts as complete only if every page reported it, while the status
                // text comes from the last page read.
                complete = complete && page.optBoolean("indexComplete"); status = page.optString("backfillStatus", "pending")
                for (kind in listOf("items", "similarItems")) {
                    val items = page.optJSONArray(kind) ?: JSONArray()
                    for (i in 0 until items.length()) {
                        val row = items.getJSONObject(i)
                        val ids = (if (kind == "items") strings(row.optJSONArray("mediaIds")) else listOf(row.optString("sourceMediaId")) + strings(row.optJSONArray("similarMediaIds")))
                            .filter(String::isNotBlank).distinct()
                        // Blank and repeated IDs are dropped first, so a row left with one ID is
                        // not a group.
                        if (ids.size < 2) continue
                        // Keying by kind plus sorted IDs merges a group that appears on several
                        // pages, so ["b","a"] and ["a","b"] both become "items:a,b". Identical and
                        // similar groups with the same IDs stay separate.
                        val key = "$kind:${ids.sorted().joinToString(",")}"
                        // A merged group counts as complete only if every page that listed it said
                        // so. The last page's ID order wins.
                        groups[key] = TorverelDuplicate(
                            ids, getApplication<Application>().getString(
                                if (kind == "items") R.string.event_contenido_identico_sha_256
                                else R.string.event_similitud_visual_de_miniaturas_puede_no_ser_una,
                            ), row.optBoolean("complete") && (groups[key]?.complete != false),
                        )
                    }
                }
                // The cursor is still non-null after the loop only when the 100-page limit stopped
                // it, and the status text below reports that as partial.
                cursor = page.optString("nextCursor").takeIf { it.isNotBlank() }; pages++
                if (cursor != null && pages < 100) page = io { client.get("/events/${event.id}/media/duplicates?includeSimilar=true&cursor=${Uri.encode(cursor)}") }
            } while (cursor != null && pages < 100)
            mutable.update {
                it.copy(
                    duplicates = groups.values.toList(), selectedDuplicateIds = emptyMap(),
                    duplicateStatus = getApplication<Application>().getString(R.string.event_value_1_s_2_s_cada_grupo_tambien_indica, if (cursor == null) getApplication<Application>().getString(R.string.event_todas_las_paginas_de_fuentes_revisadas) else getApplication<Application>().getString(R.string.event_parcial_limite_de_100_paginas), if (complete) getApplication<Application>().getString(R.string.event_indice_completo) else getApplication<Application>().getString(R.string.event_indice_incompleto_1_s, status)),
                )
            }
        }
    }
}
