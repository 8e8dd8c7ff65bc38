package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class TorverelViewModel(application: Application) : AndroidViewModel(application) {

    fun moderate(mediaId: String, visible: Boolean) {
        act {
            val event = requireNotNull(mutable.value.selected)
            io {
                client.patch("/events/${event.id}/media/$mediaId", JSONObject().put("wallVisible", visible))
            }
            refreshMedia()
            // The catalog is reloaded only if it was already loaded, and keeps its current search.
            if (mutable.value.imageCatalogLoaded) {
                loadImageCatalog(mutable.value.imageCatalogSearch)
            }
        }
    }

    fun moderateStatus(mediaId: String, status: String) {
        act {
            val eventId = requireNotNull(mutable.value.selected).id
            io {
                // wallVisible follows the status, so any status other than "ready" also hides the
                // item from the wall.
                client.patch(
                    "/events/$eventId/media/$mediaId",
                    JSONObject().put("status", status).put("wallVisible", status == "ready"),
                )
            }
            // Media that is no longer ready leaves the image catalog and its selection.
            if (status != "ready") {
                mutable.update { state ->
                    state.copy(
                        imageCatalog = state.imageCatalog.filter { it.id != mediaId },
                        imageCatalogSelections = state.imageCatalogSelections - mediaId,
                    )
                }
            }
            refreshMedia()
            if (mutable.value.imageCatalogLoaded) {
                loadImageCatalog(mutable.value.imageCatalogSearch)
            }
        }
    }

    fun inspectJob(job: TorverelJob) {
        act {
            val eventId = requireNotNull(mutable.value.selected).id

            // Loads one media item of the selected event; a missing or blank id yields null.
            suspend fun media(id: String?): TorverelMedia? {
                if (id.isNullOrBlank()) return null
                val array = JSONArray()
                val response = io { client.get("/events/$eventId/media/$id") }
                // The single object is wrapped in an array so the array-based media() conversion
                // can be reused; an empty conversion yields null.
                return array.put(response.getJSONObject("media")).media().firstOrNull()
            }

            // The two lookups run one after the other; a job with neither id stores a pair of
            // nulls.
            val source = media(job.sourceMediaId)
            val result = media(job.resultMediaId)
            mutable.update { it.copy(jobInspection = source to result) }
        }
    }
}
