package app.torverel.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

// Members used here that are declared elsewhere in this class:
//   private fun localRead(section: String, block: suspend () -> Unit)
//   suspend fun <T> io(block: () -> T): T
class TorverelViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val client = TorverelClient(application = application)
    private val mutable = MutableStateFlow(TorverelState())
    private val state: StateFlow<TorverelState> = mutable.asStateFlow()

    // Selects a catalog image by id. When the image is not in the catalog yet, it is
    // fetched for the selected event and added to the catalog if it is a ready image.
    fun ensureCatalogImage(id: String) {
        if (id.isBlank()) {
            return
        }
        val media = mutable.value.imageCatalog.firstOrNull { it.id == id }
        if (media != null) {
            mutable.update { current ->
                current.copy(imageCatalogSelections = current.imageCatalogSelections + (id to media))
            }
            return
        }
        localRead("catalog-selection:$id") {
            // Throws when no event is selected, since the request path needs its id.
            val eventId = requireNotNull(mutable.value.selected).id
            val array = JSONArray()
            val response = io { client.get("/events/$eventId/media/$id") }
            // The single fetched object goes into a one-element array for media(); first() takes
            // that only row.
            val row = media(array.put(response.getJSONObject("media"))).first()
            // Rows that are not ready images are neither cataloged nor selected.
            if (row.type == "image" && row.status == "ready") {
                mutable.update { current ->
                    current.copy(
                        imageCatalog = (current.imageCatalog + row).distinctBy { it.id },
                        imageCatalogSelections = current.imageCatalogSelections + (id to row)
                    )
                }
            }
        }
    }

    fun ensureImageCatalogSelection(id: String) {
        ensureCatalogImage(id)
    }
}
